/*
 * The started instance's ids and, when the call awaits an end event, the end event reached and the
 * final token.
 */
package dataModels.processInstance;

import lombok.Data;

@Data
public class ProcessStartResponse {
    private String processInstanceId;
    private String correlationId;
    private String endEventId;
    private Object tokenPayload;
}
