/*
 * A process definition and the process models it contains, as the engine returns them;
 * ProcessModelList adds a totalCount to a list of models.
 */
package dataModels.processDefinitions;

import lombok.Data;

@Data
public class ProcessDefinition {
    private String processDefinitionId;
    private ProcessModel[] processModels;

    @Data
    public static class ProcessModel {
        private String processDefinitionId;
        private String processModelId;
        private String startEventId;
        private String endEventId;
        private boolean executable;
    }

    @Data
    public static class ProcessModelList {
        private ProcessModel[] processModels;
        private int totalCount;
    }
}
