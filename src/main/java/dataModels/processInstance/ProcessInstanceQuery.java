package dataModels.processInstance;

import lombok.Data;

/**
 * Every field that is set must match; BaseClient.buildUrl turns them into query parameters.
 */
@Data
public class ProcessInstanceQuery {
    private String processInstanceId;
    private String processModelId;
    private String correlationId;
    private String ownerId;
    /**
     * One of running, finished, error or terminated, as on ProcessInstance.
     */
    private String state;

    @Data
    public static class ProcessInstanceSortSettings {
        /**
         * A field of ProcessInstance.
         */
        private String sortBy;
        /**
         * asc or desc
         */
        private String sortDir;
    }
}
