/*
 * Checks the process model calls of the client against a running engine: paging through models,
 * lookup by model id and by instance id, three ways of starting an instance, disabling and
 * enabling a model, and deleting definitions. Each test works through the processModels,
 * processInstances and externalTasks members of the inherited client. Engine refusals arrive as
 * IOException whose message starts with the HTTP status, such as 404, 400 or 409. The two start
 * calls that wait for an end event block until the greeting task is done, so startAndGreet runs
 * the start on another thread and finishes that task from the test thread.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataModels.externalTasks.ExternalTask;
import dataModels.processInstance.ProcessInstanceQuery;
import dataModels.processInstance.ProcessStartResponse;

import extensionAdapter.IProcessModelExtensionAdapter.DeleteDefinitionByProcessModelIdOptions;
import extensionAdapter.IProcessModelExtensionAdapter.ProcessModelQueryOptions;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ProcessModelHttpClientTest extends EngineTest {
    @Test
    void browsesTheModelsPageByPage() throws Exception {
        // With offset 1 and limit 1 the page holds only the second of the three deployed models,
        // while getTotalCount still counts all three.
        var options = new ProcessModelQueryOptions();
        options.setOffset(1);
        options.setLimit(1);

        var page = client.processModels.getAll(options);

        assertEquals(3, page.getTotalCount());
        assertEquals(1, page.getProcessModels().length);
        assertEquals("order_cancel_process", page.getProcessModels()[0].getProcessModelId());

        var model = client.processModels.getById("greeting_process", null);
        assertEquals("StartEvent_Greet", model.getStartEventId());
        assertEquals("EndEvent_Greeted", model.getEndEventId());
        assertTrue(model.isExecutable());

        // The order_process model belongs to the definition "orders", so the lookup by instance id
        // is checked against the definition id rather than the model id.
        String processInstanceId = start("order_process", new Order("apple", 1));
        assertEquals("orders", client.processModels.getByProcessInstanceId(processInstanceId, null).getProcessDefinitionId());

        // An unknown id is not returned as null; it fails with the status code at the start of the
        // message.
        var error = assertThrows(IOException.class, () -> client.processModels.getById("unknown", null));
        assertTrue(error.getMessage().startsWith("404:"), error.getMessage());
    }

    @Test
    void startProcessInstanceAnswersOnceTheInstanceIsCreated() throws Exception {
        var options = startOptions("order_process", new Order("apple", 1));
        // A correlation id set by the caller comes back unchanged in the response.
        options.setCorrelationId("order-42");

        var response = client.processModels.startProcessInstance(options, null);

        assertEquals("order-42", response.getCorrelationId());
        // startProcessInstance answers before any end event is reached, so there is no end event
        // id and the instance is still running.
        assertNull(response.getEndEventId());
        var instance = instance(response.getProcessInstanceId());
        assertEquals("running", instance.getState());
        assertEquals("test_user", instance.getOwnerId());
    }

    @Test
    void startProcessInstanceAndAwaitEndEventAnswersWithTheFinalToken() throws Exception {
        // The greeting process waits on a "greet" external task, so this start cannot return until
        // startAndGreet finishes that task.
        var response = startAndGreet(() -> client.processModels.startProcessInstanceAndAwaitEndEvent(startOptions("greeting_process", "Ada"), null));

        assertEquals("EndEvent_Greeted", response.getEndEventId());
        assertEquals("Hello, Ada", response.getTokenPayload());
    }

    @Test
    void startProcessInstanceAndAwaitSpecificEndEventAnswersWhenItIsReached() throws Exception {
        var response = startAndGreet(() -> client.processModels.startProcessInstanceAndAwaitSpecificEndEvent(startOptions("greeting_process", "Bob"), "EndEvent_Greeted", null));

        assertEquals("EndEvent_Greeted", response.getEndEventId());
        assertEquals("Hello, Bob", response.getTokenPayload());

        // Waiting for an end event the model does not have is refused with 400 instead of
        // blocking.
        var error = assertThrows(IOException.class, () -> client.processModels.startProcessInstanceAndAwaitSpecificEndEvent(startOptions("greeting_process", "Bob"), "EndEvent_Unknown", null));
        assertTrue(error.getMessage().startsWith("400:"), error.getMessage());
    }

    @Test
    void aDisabledModelRefusesToStartUntilEnabled() throws Exception {
        // Disabling clears isExecutable and makes starts fail with 409 until the model is enabled
        // again.
        client.processModels.disableProcessModel("greeting_process", null);

        assertFalse(client.processModels.getById("greeting_process", null).isExecutable());
        var error = assertThrows(IOException.class, () -> start("greeting_process", "Ada"));
        assertTrue(error.getMessage().startsWith("409:"), error.getMessage());

        client.processModels.enableProcessModel("greeting_process", null);

        assertTrue(client.processModels.getById("greeting_process", null).isExecutable());
        assertEquals("running", instance(start("greeting_process", "Ada")).getState());
    }

    @Test
    void deletingADefinitionWithRunningInstancesNeedsForce() throws Exception {
        String processInstanceId = start("greeting_process", "Ada");

        // Without options the delete leaves the definition in place while an instance is running,
        // so the model can still be fetched.
        client.processModels.deleteDefinitionByProcessModelId("greeting_process", null);
        assertEquals("greeting_process", client.processModels.getById("greeting_process", null).getProcessModelId());

        var options = new DeleteDefinitionByProcessModelIdOptions();
        // With force the definition is removed, but the instance that was already running keeps
        // running.
        options.setForce(true);
        client.processModels.deleteDefinitionByProcessModelId("greeting_process", options);
        assertThrows(IOException.class, () -> client.processModels.getById("greeting_process", null));
        assertEquals("running", instance(processInstanceId).getState());

        String orderInstanceId = start("order_process", new Order("apple", 1));
        // Adding deleteAllRelatedData also removes the instances, so a query for the order
        // instance finds none.
        options.setDeleteAllRelatedData(true);
        client.processModels.deleteDefinitionByProcessModelId("order_process", options);
        var query = new ProcessInstanceQuery();
        query.setProcessInstanceId(orderInstanceId);
        assertEquals(0, client.processInstances.query(query, null).getTotalCount());
    }

    /**
     * Starts through the given call on another thread and greets the greeting task by hand.
     */
    private ProcessStartResponse startAndGreet(Callable<ProcessStartResponse> startCall) throws Exception {
        // The start runs on the common pool because it blocks. A Supplier cannot throw checked
        // exceptions, so failures are wrapped, and response.get() rethrows them inside an
        // ExecutionException.
        var response = CompletableFuture.supplyAsync(() -> {
            try {
                return startCall.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Asks for one task on the "greet" topic as worker "worker" and takes element 0. The fetch
        // waits for the task that the start on the other thread creates.
        var task = client.externalTasks.fetchAndLockExternalTasks("worker", new String[] { "greet" }, 1, 5000, 30000, null, null, GreetTask[].class)[0];
        // The task payload is the start input, so "Ada" becomes the result "Hello, Ada", which the
        // test then reads as the token payload.
        client.externalTasks.finishExternalTask("worker", task.getId(), "Hello, " + task.getPayload(), null);
        return response.get();
    }

    /**
     * Fixes the payload type to String, so that GreetTask[].class gives the fetch a typed result
     * array.
     */
    static class GreetTask extends ExternalTask<String> {
    }
}
