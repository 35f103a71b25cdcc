/*
 * An error reported for a task or instance; Jackson reads it through its builder, and errorDetails
 * takes any JSON value.
 */
package dataModels.externalTasks;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder
@Jacksonized
@ToString
public class ExternalTaskError {
    private String errorCode;
    private String errorMessage;
    private Object errorDetails;
}
