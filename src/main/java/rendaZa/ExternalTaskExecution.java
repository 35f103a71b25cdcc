/*
 * Runs one fetched external task: it checks the shared abort signal, subscribes to it, starts a
 * scheduled lock-extension job, and then races the user processing function against a future that
 * completes on abort. A non-null result that is not an error is reported through
 * finishExternalTask. A returned ExternalTaskError or Exception, or any thrown exception, is
 * converted into an ExternalTaskError and sent through handleError, unless the signal has aborted.
 * Client failures are also passed to the optional custom error handler, tagged with an error
 * category. The abort subscription calls close(), so an abort both ends the race and stops lock
 * extension.
 */
package rendaZa;

import clients.ExternalTaskApiHttpClient;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.Getter;
import lombok.NonNull;

import types.ExternalTaskWorkerConfig;
import types.HandleExternalTaskAction;
import types.WorkerErrorHandler;

import utility.AbortController;

// ExternalTaskExecution processes the given External Task
public class ExternalTaskExecution<TExternalTaskPayload, TResultPayload> implements AutoCloseable {
    private @NonNull ExternalTask<TExternalTaskPayload> externalTask;
    private @NonNull HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction;
    private @NonNull ExternalTaskApiHttpClient externalTaskClient;
    private @NonNull ExternalTaskWorkerConfig config;
    private @NonNull String topic;
    /**
     * Shared with the worker and with every other execution it started; aborting it completes
     * awaitAbortSignal and closes this execution through the subscription.
     */
    private @NonNull AbortController.AbortSignal abortSignal;

    private WorkerErrorHandler customErrorHandler;

    /**
     * Holds the scheduler that keeps the task locked; stopLockingInterval sets it back to null, so
     * stopping it twice does nothing.
     */
    private ScheduledExecutorService interval;
    /**
     * These no-op defaults let close() run before execute() has set up the subscription;
     * awaitAbortSignal stays null until startAbortSignalSubscription runs.
     */
    private Runnable abortSignalSubscription = () -> {};
    private CompletableFuture<Void> awaitAbortSignal;
    private Runnable abortSignalResolver = () -> {};

    private Logger logger;

    /**
     * Sets up the dependencies for the execution of the External Task
     *
     * @param externalTask
     * @param processingFunction
     * @param externalTaskClient
     * @param config
     * @param topic
     * @param abortSignal
     * @param customErrorHandler
     */
    public ExternalTaskExecution(
        @NonNull ExternalTask<TExternalTaskPayload> externalTask,
        @NonNull HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction,
        @NonNull ExternalTaskApiHttpClient externalTaskClient,
        @NonNull ExternalTaskWorkerConfig config,
        @NonNull String topic,
        @NonNull AbortController.AbortSignal abortSignal,
        WorkerErrorHandler customErrorHandler
    ) {
        this.externalTask = externalTask;
        this.processingFunction = processingFunction;
        this.externalTaskClient = externalTaskClient;
        this.config = config;
        this.topic = topic;
        this.abortSignal = abortSignal;
        this.customErrorHandler = customErrorHandler;
        this.logger = Logger.getLogger("external_task_execution");
    }

    /**
     * Intended to be called once per instance; exceptions are only propagated when reporting a
     * failure to the engine itself fails.
     */
    public void execute () throws URISyntaxException, IOException, InterruptedException {
        try {
            // abort if abort signal is already aborted
            abortSignal.throwIfAborted();

            // start locking mechanism
            this.startAbortSignalSubscription();
            // The first extension runs immediately because the initial delay is 0; a lockDuration
            // of 5000 or less gives a non-positive period, which scheduleAtFixedRate rejects, so
            // the error is reported as a processing failure.
            this.startExtendLockInterval();

            // start execution of task
            Object result = CompletableFuture.anyOf(
                // user function
                CompletableFuture.supplyAsync(() -> processingFunction.run(
                    externalTask.getPayload(),
                    externalTask,
                    abortSignal
                )),

                // abort signal
                awaitAbortSignal
            ).get();

            // abort if abort signal is aborted in the meantime
            abortSignal.throwIfAborted();

            // stop locking interval
            this.stopLockingInterval();

            // optionally process result or error
            if (result != null) {
                // A null result means either the abort future won the race or the function
                // returned null; in both cases the task is neither finished nor failed.
                processResult(result);
            }
        } catch (Exception error) {
            // When the function throws, get() wraps the exception in an ExecutionException, so the
            // error code reported for it is that wrapper's class name. An abort raised by
            // throwIfAborted also ends up here, but it is not reported to the engine.
            this.handleError(WorkerErrorHandler.ErrorType.processExternalTask, error);

            // handle external task error
            handleExternalTaskExecutionError(error);
        }
    }

    private void processResult (Object result) {
        try {
            // result is an error
            if (result instanceof ExternalTaskError || result instanceof Exception) {
                // handle external task error
                this.handleExternalTaskExecutionError(result);
            }

            // finish execution
            else {
                this.externalTaskClient.finishExternalTask(
                    this.config.workerId,
                    this.externalTask.getId(),
                    result,
                    this.config.identity
                );
            }
        } catch (Exception error) {
            // A failure while finishing the task goes only to the custom handler; it is not
            // reported to the engine as a task error.
            this.handleError(WorkerErrorHandler.ErrorType.finishExternalTask, error);
        }
    }

    /**
     * The parameter is typed as Object because it may be a value the processing function returned
     * rather than an exception.
     */
    private void handleExternalTaskExecutionError (Object error) throws URISyntaxException, IOException, InterruptedException {
        // do nothing if aborted
        if (this.abortSignal.isAborted()) {
            return;
        }

        // log error
        logger.log(
            Level.SEVERE,
            "Error raised for external task " + this.externalTask.getId() + " with topic " + this.topic + ": " + error,
            new LogInfo() {
                // This getter exposes the error on the LogInfo record, which is passed to the
                // logger as its parameter.
                @Getter
                public Object err = error;
            }
        );

        // determine worker error
        ExternalTaskError workerError;
        if (error instanceof ExternalTaskError) {
            workerError = (ExternalTaskError) error;
        } else if (error instanceof Exception) {
            // An Exception is mapped to its class name, message and stack trace; for example, an
            // IOException with message "x" becomes errorCode "java.io.IOException" and
            // errorMessage "x".
            Exception typedError = (Exception) error;
            workerError = ExternalTaskError.builder()
                .errorCode(typedError.getClass().getName())
                .errorMessage(typedError.getMessage())
                .errorDetails(typedError.getStackTrace())
                .build();
        } else {
            workerError = ExternalTaskError.builder()
                .errorCode("ExternalTaskExecutionError")
                .errorMessage("An error occurred while processing the external task.")
                .errorDetails("No error details available.")
                .build();
        }

        // propagate failure
        this.externalTaskClient.handleError(
            this.config.workerId,
            this.externalTask.getId(),
            workerError,
            this.config.identity
        );
    }

    @Override
    public void close () {
        // Unsubscribing first means a later abort cannot call close() again through this
        // execution's subscription; resolving the future releases a pending anyOf.
        this.removeAbortSignalSubscription();
        this.stopLockingInterval();
    }

    /**
     * This is synchronized because it can run both on the execute thread and on whichever thread
     * triggers the abort. shutdown() lets a running extension finish but schedules no further
     * runs.
     */
    private synchronized void stopLockingInterval () {
        // stop locking interval (if one exists)
        if (this.interval != null) {
            this.interval.shutdown();
            this.interval = null;
        }
    }

    private void startAbortSignalSubscription () {
        this.awaitAbortSignal = new CompletableFuture<Void>();
        // complete() has no effect once the future is done, so resolving it again from close() is
        // harmless.
        this.abortSignalResolver = () -> awaitAbortSignal.complete(null);
        this.abortSignalSubscription = () -> {
            // resolve awaitAbortSignal (if not already done)
            if (this.abortSignalResolver != null) {
                this.abortSignalResolver.run();
            }

            // stop this task execution
            this.close();
        };

        // subscribe to abort signal
        this.abortSignal.subscribe(this.abortSignalSubscription);
    }

    private void removeAbortSignalSubscription () {
        // unsubscribe from abort signal
        if (this.abortSignalSubscription != null) {
            this.abortSignal.unsubscribe(this.abortSignalSubscription);
        }

        // resolve awaitAbortSignal (if not already done)
        if (this.abortSignalResolver != null) {
            this.abortSignalResolver.run();
        }
    }
    
    private void startExtendLockInterval () {
        int lockExtensionBuffer = 5000;
        this.interval = Executors.newSingleThreadScheduledExecutor();
        // The lock is extended every lockDuration minus 5000 ms; for example, a lockDuration of
        // 30000 gives extensions at 0, 25000, 50000 ms, each one 5 s before the previous lock
        // would lapse.
        this.interval.scheduleAtFixedRate(
            () -> extendLocks(this.externalTask), 0, this.config.lockDuration - lockExtensionBuffer, TimeUnit.MILLISECONDS
        );
    }
    
    private void extendLocks (ExternalTask<TExternalTaskPayload> externalTask) {
        try {
            // extend locks
            this.externalTaskClient.extendLock(
                this.config.workerId, 
                this.externalTask.getId(), 
                this.config.lockDuration, 
                this.config.identity
            );
        } catch (Exception error) {
            // handle error
            this.handleError(WorkerErrorHandler.ErrorType.extendLock, error);

            // log error
            logger.log(
                Level.WARNING,
                "An error occurred while trying to extend the lock for ExternalTask " + this.externalTask.getId() + ": " + error,
                new LogInfo() {
                    @Getter
                    public Exception err = error;
                }
            );
        }
    }

    /**
     * Does nothing when no handler has been set; the handler receives the category together with
     * the task it concerns.
     */
    private void handleError (WorkerErrorHandler.ErrorType errorType, Exception error) {
        if (this.customErrorHandler != null) {
            this.customErrorHandler.run(
                errorType,
                error,
                this.externalTask
            );
        }
    }

    @Data
    private class LogInfo {
        /**
         * Fields are filled from the enclosing execution when each log record object is created.
         */
        public String workerId = ExternalTaskExecution.this.config.workerId;
        public String externalTaskId = ExternalTaskExecution.this.externalTask.getId();
        public String topic = ExternalTaskExecution.this.topic;
    }
}
