/*
 * Exercises the external task calls against a running engine: listing topics, fetch and lock with
 * a payload filter and long polling, lock extension, and finishing and failing tasks. Tests start
 * order_process instances, fetch their check_order and ship_order tasks, then check the tasks and
 * the instance state. A refused call surfaces as a RuntimeException whose message starts with the
 * HTTP status, such as 409 or 404.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataModels.externalTasks.ExternalTaskError;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ExternalTaskApiHttpClientTest extends EngineTest {
    @Test
    void listsTheDeployedTopics() throws Exception {
        // assertArrayEquals compares position by position, so the engine's topic order matters
        // here.
        assertArrayEquals(new String[] { "check_order", "ship_order", "cancel_order", "greet" }, client.externalTasks.getAllDeployedTopics(null));
    }

    @Test
    void fetchAndLockHandsOutTypedTasksMatchingTheFilterAndLongPollsWhenNoneIsFree() throws Exception {
        start("order_process", new Order("apple", 1));
        String pearInstance = start("order_process", new Order("pear", 2));

        // Both instances wait at check_order, but the pattern pear matches only the second
        // payload, so one task comes back, typed as Order.
        var tasks = client.externalTasks.fetchAndLockExternalTasks("worker", new String[] { "check_order" }, 10, 0, 30000, Pattern.compile("pear"), null, OrderTask[].class);

        assertEquals(1, tasks.length);
        assertEquals(pearInstance, tasks[0].getProcessInstanceId());
        assertEquals("pear", tasks[0].getPayload().item);
        assertEquals(2, tasks[0].getPayload().amount);

        // The pear task is locked by worker, so other gets none; with a longPollingTimeout of 300
        // the call waits the full 300 ms before returning the empty array.
        long before = System.currentTimeMillis();
        var locked = client.externalTasks.fetchAndLockExternalTasks("other", new String[] { "check_order" }, 10, 300, 30000, Pattern.compile("pear"), null, OrderTask[].class);
        assertEquals(0, locked.length);
        assertTrue(System.currentTimeMillis() - before >= 300);
    }

    @Test
    void extendLockKeepsTheTaskForItsWorkerOnly() throws Exception {
        start("order_process", new Order("apple", 1));
        var task = fetch("check_order", "worker")[0];

        // The lock holder may extend the lock; the same call from another worker is refused with
        // 409.
        client.externalTasks.extendLock("worker", task.getId(), 60000, null);

        var error = assertThrows(RuntimeException.class, () -> client.externalTasks.extendLock("other", task.getId(), 60000, null));
        assertTrue(error.getMessage().startsWith("409:"), error.getMessage());
    }

    @Test
    void finishingATaskMovesTheInstanceOnAndFinishesIt() throws Exception {
        String processInstanceId = start("order_process", new Order("apple", 1));

        // The result of check_order becomes the payload of ship_order, so the amount read back is
        // 3, not the 1 the instance started with.
        client.externalTasks.finishExternalTask("worker", fetch("check_order", "worker")[0].getId(), new Order("apple", 3), null);
        var shipTask = fetch("ship_order", "worker")[0];
        assertEquals(3, shipTask.getPayload().amount);

        // Finishing the last task ends the instance with this result as its end token.
        client.externalTasks.finishExternalTask("worker", shipTask.getId(), Map.of("shipped", true), null);
        var instance = instance(processInstanceId);
        assertEquals("finished", instance.getState());
        assertEquals(Map.of("shipped", true), instance.getEndToken());

        // A task that is already finished can't be finished again: the engine answers 404.
        var refused = assertThrows(RuntimeException.class, () -> client.externalTasks.finishExternalTask("worker", shipTask.getId(), Map.of(), null));
        assertTrue(refused.getMessage().startsWith("404:"), refused.getMessage());
    }

    @Test
    void handleErrorPutsTheInstanceInErrorWithTheError() throws Exception {
        String processInstanceId = start("order_process", new Order("apple", 1));
        var error = ExternalTaskError.builder().errorCode("OutOfStock").errorMessage("no apples").errorDetails(Map.of("left", 0)).build();

        String taskId = fetch("check_order", "worker")[0].getId();

        // Only the lock holder may report an error: other gets 409, worker succeeds.
        var refused = assertThrows(RuntimeException.class, () -> client.externalTasks.handleError("other", taskId, error, null));
        assertTrue(refused.getMessage().startsWith("409:"), refused.getMessage());
        client.externalTasks.handleError("worker", taskId, error, null);

        var instance = instance(processInstanceId);
        assertEquals("error", instance.getState());
        assertEquals("OutOfStock", instance.getError().getErrorCode());
        assertEquals("no apples", instance.getError().getErrorMessage());
        assertEquals(Map.of("left", 0), instance.getError().getErrorDetails());
        // An instance in error hands out no further check_order task.
        assertEquals(0, fetch("check_order", "worker").length);
    }
}
