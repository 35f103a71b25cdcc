/*
 * Request bodies for the external task calls, one class per call: fetch and lock, extend a lock,
 * report an error and finish a task. Each carries the workerId of the worker making the call.
 */
package dataModels.externalTasks;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;

/**
 * The bodies that ExternalTaskApiHttpClient sends.
 */
public class ExternalTaskRequestPayloads {
    @Getter
    @Builder
    public static class FetchAndLockRequestPayload {
        private String workerId;
        /**
         * Holds every topic to fetch from, though named in the singular.
         */
        private String[] topicName;
        private int maxTasks;
        /**
         * In milliseconds, as the fetch-and-lock method of the interface describes it.
         */
        private int longPollingTimeout;
        private int lockDuration;
        private String payloadFilter;
    }

    @Getter
    @Builder
    public static class ExtendLockRequestPayload {
        private String workerId;
        private int additionalDuration;
    }

    @Getter
    @Builder
    public static class HandleExternalTaskErrorRequestPayload {
        private String workerId;
        private ExternalTaskError error;
    }

    /**
     * Unlike the other three, a mutable data class, generic so that result can be whatever type
     * the worker returns.
     */
    @Data
    public static class FinishExternalTaskRequestPayload<TResult> {
        private String workerId;
        private TResult result;
    }
}
