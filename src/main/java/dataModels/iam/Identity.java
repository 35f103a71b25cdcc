package dataModels.iam;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Who a request is made for: the token goes out as Bearer token, the ids as optional headers.
 */
@Data
@AllArgsConstructor
public class Identity {
    private String token;
    private String userId;
    private String anonymousSessionId;
}
