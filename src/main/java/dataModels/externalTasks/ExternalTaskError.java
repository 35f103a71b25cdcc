package dataModels.externalTasks;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder
@Jacksonized
public class ExternalTaskError {
    private String errorCode;
    private String errorMessage;
    private Object errorDetails;
}
