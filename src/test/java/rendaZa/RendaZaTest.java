/*
 * Checks the RendaZa external task worker against the engine. Each test builds a worker for one
 * topic with a handler, runs its blocking start on its own thread, drives process instances and
 * checks their state, then stops and closes the worker. Every error the worker reports to
 * onWorkerError adds its ErrorType to workerErrors. The tests cover finishing tasks, thrown and
 * returned errors, lock extension, stopping with abort signals followed by a restart, and fetch
 * failures against an unreachable engine.
 */
package rendaZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clients.EngineTest;

import dataModels.externalTasks.ExternalTaskError;
import dataModels.processInstance.ProcessInstance;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import types.ExternalTaskWorkerConfig;
import types.HandleExternalTaskAction;
import types.WorkerErrorHandler.ErrorType;

class RendaZaTest extends EngineTest {
    /**
     * Worker threads add to this list while the test thread reads it, hence a copy-on-write list.
     */
    private final List<ErrorType> workerErrors = new CopyOnWriteArrayList<>();

    @Test
    void workersFinishTheTasksOfTheirTopicsUntilTheInstanceEnds() throws Exception {
        // The check handler doubles the amount and the ship handler turns the order into a map.
        // Order("apple", 2) therefore ends with the payload {shipped=apple, amount=4}.
        var checkWorker = worker(engineUrl, "check_order", 30000, (order, task, signal) -> new Order(order.item, order.amount * 2));
        var shipWorker = worker(engineUrl, "ship_order", 30000, (order, task, signal) -> Map.of("shipped", order.item, "amount", order.amount));
        Thread checking = run(checkWorker);
        Thread shipping = run(shipWorker);

        var response = client.processModels.startProcessInstanceAndAwaitEndEvent(startOptions("order_process", new Order("apple", 2)), null);

        assertEquals("EndEvent_Shipped", response.getEndEventId());
        assertEquals(Map.of("shipped", "apple", "amount", 4), response.getTokenPayload());
        stop(checkWorker, checking);
        stop(shipWorker, shipping);
    }

    @Test
    void thrownAndReturnedErrorsPutTheInstanceInError() throws Exception {
        // Each order item picks one outcome: a thrown exception, a returned ExternalTaskError, a
        // returned exception, or a bare Object that the test expects to fail when the result is
        // finished.
        var worker = worker(engineUrl, "check_order", 30000, (order, task, signal) -> {
            switch (order.item) {
                case "throw": throw new IllegalStateException("thrown");
                case "error": return ExternalTaskError.builder().errorCode("OutOfStock").errorMessage("returned").build();
                case "exception": return new IllegalArgumentException("returned");
                default: return new Object();
            }
        });
        Thread running = run(worker);

        var thrown = awaitEnd(start("order_process", new Order("throw", 1)));
        var error = awaitEnd(start("order_process", new Order("error", 1)));
        var exception = awaitEnd(start("order_process", new Order("exception", 1)));
        String unserializable = start("order_process", new Order("unserializable", 1));
        // Waits without a time limit until finishing the bare Object result has been reported as a
        // finishExternalTask error.
        while (!workerErrors.contains(ErrorType.finishExternalTask)) {
            Thread.sleep(20);
        }
        stop(worker, running);

        assertEquals("error", thrown.getState());
        // A thrown exception becomes the instance error, with a message that contains its simple
        // class name and message.
        assertTrue(thrown.getError().getErrorMessage().contains("IllegalStateException: thrown"), thrown.getError().getErrorMessage());
        assertEquals("OutOfStock", error.getError().getErrorCode());
        // A returned exception becomes the instance error, with its full class name as the code
        // and its message as the message.
        assertEquals(IllegalArgumentException.class.getName(), exception.getError().getErrorCode());
        assertEquals("returned", exception.getError().getErrorMessage());
        // The failed finish leaves the instance running rather than in error.
        assertEquals("running", instance(unserializable).getState());
        assertTrue(workerErrors.contains(ErrorType.processExternalTask), workerErrors.toString());
    }

    @Test
    void theLockIsExtendedWhileTheHandlerRuns() throws Exception {
        // The handler runs for 5700 ms, longer than the 5200 ms lock, so the task stays locked
        // only if the worker extends the lock.
        var worker = worker(engineUrl, "check_order", 5200, (order, task, signal) -> {
            sleep(5700);
            return order;
        });
        Thread running = run(worker);
        String processInstanceId = start("order_process", new Order("apple", 1));

        // At 5400 ms the first lock has run out, so an empty fetch by worker "other" shows that
        // the lock was extended.
        Thread.sleep(5400);
        assertEquals(0, fetch("check_order", "other").length);

        // The ship_order task shows that check_order was finished after the long handler.
        // awaitTask locks that task for "other", so the instance stays running.
        assertEquals(1, awaitTask("ship_order").length);
        stop(worker, running);
        assertEquals("running", instance(processInstanceId).getState());
    }

    @Test
    void theLockDurationArgumentSetsTheExtensionPeriod() throws Exception {
        // Extensions every 5300 - 5000 ms: the one after the instance is terminated fails.
        var worker = worker(engineUrl, "check_order", 5300, (order, task, signal) -> {
            // The instance is terminated after 100 ms and the handler runs another 700 ms. With
            // extensions every 300 ms, the one at about 300 ms or 600 ms falls after the
            // termination and fails.
            sleep(100);
            try {
                client.processInstances.terminateProcessInstance(task.getProcessInstanceId(), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sleep(700);
            return order;
        });
        Thread running = run(worker);
        start("order_process", new Order("apple", 1));

        // 1500 ms covers the 800 ms handler and the failed extension before the worker stops.
        Thread.sleep(1500);
        stop(worker, running);

        assertTrue(workerErrors.contains(ErrorType.extendLock), workerErrors.toString());
    }

    @Test
    void stopAbortsTheRunningTasksAndTheWorkerCanStartAgain() throws Exception {
        String first = start("order_process", new Order("wait", 1));
        String second = start("order_process", new Order("wait", 2));
        // The latch releases once both "wait" handlers are running, so the stop below hits two
        // tasks in progress.
        var started = new CountDownLatch(2);
        var aborted = new CompletableFuture<Void>();
        List<Boolean> sawAbort = new CopyOnWriteArrayList<>();
        var worker = worker(engineUrl, "check_order", 30000, (order, task, signal) -> {
            if (order.item.equals("wait")) {
                started.countDown();
                // The abort signal completes the future and releases the handler. The 5 s
                // completeOnTimeout keeps the handler from hanging if no abort arrives.
                signal.subscribe(() -> aborted.complete(null));
                aborted.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
                // Records whether the handler ended because of the abort or because of the
                // timeout.
                sawAbort.add(signal.isAborted());
            }
            return order;
        });
        Thread running = run(worker);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        stop(worker, running);

        assertFalse(worker.isPollingActive());
        // Handlers can return after stop does, so the test waits until both have recorded their
        // flag.
        while (sawAbort.size() < 2) {
            Thread.sleep(20);
        }
        assertEquals(List.of(true, true), sawAbort);
        // Aborted tasks are not finished, so no ship_order task exists and both instances are
        // still running without an error.
        assertEquals(0, fetch("ship_order", "other").length);
        assertEquals("running", instance(first).getState());
        assertNull(instance(second).getError());

        // The same worker object starts again on a new thread and handles new tasks.
        running = run(worker);
        start("order_process", new Order("apple", 1));
        assertEquals(1, awaitTask("ship_order").length);
        stop(worker, running);
    }

    @Test
    void fetchErrorsReachTheErrorHandlerWhileTheEngineIsUnreachable() throws Exception {
        // Nothing listens on port 1, so the first error the worker reports comes from
        // fetchAndLock.
        var worker = worker(URI.create("http://127.0.0.1:1"), "check_order", 30000, (order, task, signal) -> order);
        Thread running = run(worker);

        while (workerErrors.isEmpty()) {
            Thread.sleep(20);
        }
        stop(worker, running);

        assertEquals(ErrorType.fetchAndLock, workerErrors.get(0));
    }

    private RendaZa<Order, Object, OrderTask> worker(URI url, String topic, int lockDuration, HandleExternalTaskAction<Order, Object> handler) throws Exception {
        var config = ExternalTaskWorkerConfig.builder().identity(identity).longpollingTimeout(200).build();
        // The worker id is "worker", and OrderTask[].class lets the fetched tasks hand the handler
        // an Order payload.
        var worker = new RendaZa<Order, Object, OrderTask>(url, "worker", lockDuration, topic, handler, config, OrderTask[].class);
        // Only the error type is kept, so the tests can check which stage failed.
        worker.onWorkerError((errorType, error, task) -> workerErrors.add(errorType));
        return worker;
    }

    private static Thread run(RendaZa<?, ?, ?> worker) {
        // start blocks until stop, so it runs on its own thread, and checked exceptions are
        // wrapped for the Runnable.
        Thread thread = new Thread(() -> {
            try {
                worker.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    private static void stop(RendaZa<?, ?, ?> worker, Thread thread) throws Exception {
        // stop must let start return within 5 s; close comes only after the thread has ended.
        worker.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
        worker.close();
    }

    private ProcessInstance awaitEnd(String processInstanceId) throws Exception {
        // Polls every 20 ms with no limit until the state is no longer "running".
        ProcessInstance instance = instance(processInstanceId);
        while (instance.getState().equals("running")) {
            Thread.sleep(20);
            instance = instance(processInstanceId);
        }
        return instance;
    }

    private OrderTask[] awaitTask(String topic) throws Exception {
        // Fetches one task as worker "other", which locks it away from the test's workers.
        return (OrderTask[]) client.externalTasks.fetchAndLockExternalTasks("other", new String[] { topic }, 1, 5000, 30000, null, null, OrderTask[].class);
    }

    /**
     * Wraps InterruptedException so that handler lambdas can sleep without declaring checked
     * exceptions.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
