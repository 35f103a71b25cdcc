package types;

import dataModels.externalTasks.ExternalTask;

/**
 * Told of every error of a worker; externalTask is null where no task is concerned.
 */
@FunctionalInterface
public interface WorkerErrorHandler {
    void run(ErrorType errorType, Exception error, ExternalTask<?> externalTask);

    /**
     * The worker step in which the error arose.
     */
    enum ErrorType {
        fetchAndLock,
        unprocessableExternalTask,
        processExternalTask,
        finishExternalTask,
        extendLock
    }
}
