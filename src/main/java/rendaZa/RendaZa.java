package rendaZa;

import clients.Client;
import clients.ExternalTaskApiHttpClient;

import dataModels.externalTasks.ExternalTask;
import dataModels.iam.Identity;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import types.ExternalTaskWorkerConfig;
import types.HandleExternalTaskAction;
import types.WorkerErrorHandler;

import utility.AbortController;

// RendaZa processes the external-tasks of a specific topic
public class RendaZa<
    TExternalTaskPayload,
    TResultPayload,
    TExternalTask extends ExternalTask<TExternalTaskPayload>
> implements AutoCloseable {
    /**
     * Shared by all workers.
     */
    private static Logger logger = Logger.getLogger("external_task_worker");

    private final @NonNull @Getter String workerId;
    /**
     * Taken from config, else from the constructor's lockDuration parameter.
     */
    private final int lockDuration;
    private final @NonNull String topic;
    private final int maxTasks;
    private final int longpollingTimeout;
    private final @NonNull HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction;
    /**
     * Null when config is null, and passed on as is to fetch and lock.
     */
    private final @NonNull Pattern payloadFilter;
    private final @NonNull Class<TExternalTask[]> externalTaskClass;

    private @Getter @Setter Identity identity;

    private @Getter boolean pollingActive = false;
    private ExternalTaskApiHttpClient externalTaskClient;
    private WorkerErrorHandler customErrorHandler;

    private AbortController abortController;
    private AbortController.AbortSignal abortSignal;

    /**
     * Sets up the worker
     *
     * @param engineUrl POP next (engine) url
     * @param workerId
     * @param lockDuration used when config gives no lockDuration
     * @param topic
     * @param processingFunction
     * @param config (optional) identity, maxTasks (default: 10), longpollingTimeout (default: 10000),
     *               lockDuration (default: the lockDuration parameter) and payloadFilter
     * @param externalTaskClass
     */
    public RendaZa (
        @NonNull URI engineUrl,
        @NonNull String workerId,
        int lockDuration,
        @NonNull String topic,
        @NonNull HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction,
        ExternalTaskWorkerConfig config,
        Class<TExternalTask[]> externalTaskClass
    ) throws UnknownHostException, URISyntaxException {
        // set workerId, topic & processing function
        this.workerId = workerId;
        this.topic = topic;
        this.processingFunction = processingFunction;

        // set config
        this.identity = (config == null || config.getIdentity() == null) ? Client.dummyIdentity : config.getIdentity();
        this.maxTasks = (config == null || config.getMaxTasks() == null) ? 10 : config.getMaxTasks();
        this.longpollingTimeout = (config == null || config.getLongpollingTimeout() == null) ? 10000 : config.getLongpollingTimeout();
        this.lockDuration = (config == null || config.getLockDuration() == null) ? lockDuration : config.getLockDuration();
        this.payloadFilter = (config == null) ? null : config.getPayloadFilter();

        // set external task class
        this.externalTaskClass = externalTaskClass;

        // set http client
        this.externalTaskClient = new ExternalTaskApiHttpClient(
            engineUrl,
            identity,
            null
        );
    }

    /**
     * Sets custom error handler callback for worker errors
     *
     * @param callback error handler
     */
    public void onWorkerError (WorkerErrorHandler callback) {
        this.customErrorHandler = callback;
    }

    /**
     * Starts the polling for external-tasks
     */
    public void start () throws InterruptedException, ExecutionException {
        // Blocks the calling thread in the polling loop until stop() aborts the signal. A fresh
        // AbortController per call lets a stopped worker start again. The loop is driven by the
        // signal, not by pollingActive.
        this.pollingActive = true;
        this.abortController = new AbortController();
        this.abortSignal = abortController.signal;

        // start
        this.processExternalTasks();
    }

    /**
     * Stops the polling for external-tasks
     */
    public void stop () {
        // Before start() there is no controller, so only the flag changes. Aborting ends running
        // executions early, and the loop exits once the current fetch and batch return.
        this.pollingActive = false;

        // abort running tasks
        if (this.abortController != null && !this.abortSignal.isAborted()) {
            this.abortController.abort();
        }
    }

    @Override
    public void close() throws Exception {
        // Closes only the http client. Polling must be ended with stop().
        this.externalTaskClient.close();
    }

    /**
     * Back-off works as follows. errorCount 1 waits 2000 ms plus an offset of 30 to 300 ms in
     * steps of 30. errorCount 4 waits 16030 to 16300 ms. From 5 on, 32000 and above is capped to
     * 30000. One successful fetch resets the count.
     */
    private void processExternalTasks () throws InterruptedException, ExecutionException {
        int errorCount = 0;
        int maximumErrorTimeout = 30000;
        
        // process all external-tasks as long as the abort signal is not aborted
        while (abortSignal != null && !abortSignal.isAborted()) {
            // fetch and lock available external-tasks
            ExternalTask<TExternalTaskPayload>[] externalTasks;
            try {
                externalTasks = fetchAndLockExternalTasks();

                // reset error timeout count after success
                errorCount = 0;
            } catch (Exception error) {
                logger.log(Level.SEVERE, "Failed to fetch and lock External Tasks.", error);

                // exponential back-off on errors
                // base exponent calculation
                errorCount++;
                
                // random offset between 30 and 300 ms
                double timeoutOffset = (Math.floor(Math.random() * 10) + 1) * 30;
                
                // calculate timeout with factor
                double calculatedTimeout = Math.pow(2, errorCount) * 1000 + timeoutOffset;

                // limit timeout to maximumErrorTimeout
                double timeoutToUse = Math.min(calculatedTimeout, maximumErrorTimeout);
                
                // invoke custom error handler
                if (this.customErrorHandler != null) {
                    this.customErrorHandler.run(
                        WorkerErrorHandler.ErrorType.fetchAndLock,
                        error,
                        null
                    );
                }

                // sleep for given error timeout
                if (abortSignal != null && !abortSignal.isAborted()) {
                    // No sleep once aborted, so stop() takes effect without the back-off delay.
                    Thread.sleep((long) timeoutToUse);
                }

                // continue polling
                externalTasks = (ExternalTask<TExternalTaskPayload>[]) Array.newInstance(externalTaskClass.getComponentType(), 0);
            }

            // start execution of all fetched external-tasks
            List<CompletableFuture<Void>> executeTaskFutures = new ArrayList<>();
            // After a failed fetch the array is empty, so the batch is skipped and the loop
            // fetches again.
            for (ExternalTask<TExternalTaskPayload> externalTask : externalTasks) {
                // Each task runs in parallel on the common pool. startExecutingExternalTask
                // catches exceptions from execute(), so one failing task does not fail allOf.
                executeTaskFutures.add(
                    CompletableFuture.runAsync(new Runnable() {
                        @Override
                        public void run () {
                            // execute external task
                            startExecutingExternalTask(externalTask);
                        }
                    })
                );
            }

            // wait for all tasks to be finished
            CompletableFuture<Void> allOf = CompletableFuture.allOf(
                executeTaskFutures.toArray(new CompletableFuture[executeTaskFutures.size()])
            );
            // The next fetch starts only after the whole batch ends, so batches of this worker
            // never overlap.
            allOf.get();
        }
    }

    /**
     * Asks for this worker's single topic with the worker's limits and filter.
     */
    private ExternalTask<TExternalTaskPayload>[] fetchAndLockExternalTasks () throws URISyntaxException, IOException, InterruptedException {
        return this.externalTaskClient.fetchAndLockExternalTasks(
            this.workerId,
            new String[] { this.topic },
            this.maxTasks,
            this.longpollingTimeout,
            this.lockDuration,
            this.payloadFilter,
            this.identity,
            this.externalTaskClass
        );
    }

    /**
     * A fresh config with the worker's resolved values is built per task, so executions see the
     * defaults chosen in the constructor.
     */
    private void startExecutingExternalTask (ExternalTask<TExternalTaskPayload> externalTask) {
        // initialize external task processor
        ExternalTaskExecution<TExternalTaskPayload, TResultPayload> externalTaskExecution = new ExternalTaskExecution<>(
            externalTask,
            this.processingFunction,
            this.externalTaskClient,
            ExternalTaskWorkerConfig.builder()
                .identity(this.identity)
                .lockDuration(this.lockDuration)
                .longpollingTimeout(this.longpollingTimeout)
                .maxTasks(this.maxTasks)
                .payloadFilter(this.payloadFilter)
                .workerId(this.workerId)
                .build(),
            this.topic,
            this.abortSignal,
            this.customErrorHandler
        );

        // Exceptions escaping execute() are reported as unprocessableExternalTask and logged, not
        // rethrown.
        try {
            // execute
            externalTaskExecution.execute();
        } catch (Exception error) {
            // custom error handling
            if (this.customErrorHandler != null) {
                // supply errors to the custom error handler
                this.customErrorHandler.run(
                    WorkerErrorHandler.ErrorType.unprocessableExternalTask,
                    error,
                    externalTask
                );
            }

            // log error
            logger.log(
                Level.WARNING,
                "External Task " + externalTask.getId() + " could not be processed: " + error,
                new Object() {
                    @Getter
                    public Exception err = error;
                }
            );
        }

        // close
        finally {
            // Runs even after an exception, ending the abort subscription and the lock extension
            // interval.
            externalTaskExecution.close();
        }
    }
}
