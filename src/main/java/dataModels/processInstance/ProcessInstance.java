package dataModels.processInstance;

import dataModels.externalTasks.ExternalTaskError;

import lombok.Data;

@Data
public class ProcessInstance {
    private String processInstanceId;
    private String processModelId;
    private String correlationId;
    private String ownerId;
    /**
     * running, finished, error or terminated
     */
    private String state;
    private Object startToken;
    /**
     * Set once the instance finishes; it holds the last task's result.
     */
    private Object endToken;
    /**
     * The error reported for the instance, else null.
     */
    private ExternalTaskError error;

    @Data
    public static class ProcessInstanceList {
        private ProcessInstance[] processInstances;
        /**
         * Counts every matching instance, not just this page: offset 1 and limit 1 over 3 matches
         * still give 3.
         */
        private int totalCount;
    }
}
