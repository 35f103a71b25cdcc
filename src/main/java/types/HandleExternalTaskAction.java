package types;

import dataModels.externalTasks.ExternalTask;

import utility.AbortController;

/**
 * Processes one external task. Its result finishes the task; a returned ExternalTaskError or
 * Exception, or a thrown exception, reports it as failed; null does neither.
 */
@FunctionalInterface
public interface HandleExternalTaskAction<TPayload, TResult> {
    /**
     * The returned value decides the outcome; return null to leave the task neither finished nor
     * failed.
     */
    TResult run(TPayload payload, ExternalTask<TPayload> externalTask, AbortController.AbortSignal abortSignal);
}
