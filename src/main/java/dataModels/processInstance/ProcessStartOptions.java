package dataModels.processInstance;

import lombok.Data;

@Data
public class ProcessStartOptions<TPayload> {
    private String processModelId;
    private String startEventId;
    private String correlationId;
    private TPayload initialToken;

    /**
     * The body of a start request: the options plus when the engine is to answer.
     */
    @Data
    public static class ProcessStartRequest<TPayload> {
        private String processModelId;
        private String startEventId;
        private String correlationId;
        private TPayload initialToken;
        private final StartCallbackType callbackType;
        private final String endEventId;
    }

    /**
     * Picks which moment of the instance the start request's answer waits for.
     */
    public enum StartCallbackType {
        CallbackOnProcessInstanceCreated,
        CallbackOnProcessInstanceFinished,
        CallbackOnEndEventReached
    }
}
