package types;

import dataModels.iam.Identity;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of an external task worker. A null value means unset, so the worker takes its default.
 */
@Getter
@Builder
public class ExternalTaskWorkerConfig {
    public String workerId;
    /**
     * Left null, Client.dummyIdentity is used, as its doc says.
     */
    public Identity identity;
    public Integer lockDuration;
    private Integer longpollingTimeout;
    private Integer maxTasks;
    private Pattern payloadFilter;
}
