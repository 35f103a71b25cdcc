package dataModels.externalTasks;

import lombok.Data;

/**
 * Subclass it with a concrete payload type, e.g. {@code class OrderTask extends ExternalTask<Order> {}},
 * so that Jackson reads the payload as that type.
 */
@Data
public class ExternalTask<TPayload> {
    /**
     * The id that extendLock, handleError and finishExternalTask take.
     */
    private String id;
    private String topic;
    private String processInstanceId;
    private TPayload payload;
}
