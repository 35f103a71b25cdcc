package utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DynamicBodyHandler<TResult> implements HttpResponse.BodyHandler<TResult> {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The type of object to map the JSON to.
     */
    private final Class<TResult> resultClass;

    @Override
    public HttpResponse.BodySubscriber<TResult> apply(HttpResponse.ResponseInfo responseInfo) {
        // The status is checked once the body is read so that it can be included in the error
        return HttpResponse.BodySubscribers.mapping(
                HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8),
                jsonString -> {
                    // Any non-200 status, including other 2xx codes, fails with the status and raw
                    // body as the message.
                    if (responseInfo.statusCode() != HttpURLConnection.HTTP_OK) {
                        throw new RuntimeException(responseInfo.statusCode() + ": " + jsonString);
                    }
                    try {
                        // The body is decoded as UTF-8, as the engine sends JSON.
                        return objectMapper.readValue(jsonString, resultClass);
                    } catch (JsonProcessingException e) {
                        // Wraps the checked parse error because the mapping function cannot throw
                        // checked exceptions.
                        throw new RuntimeException("Uncaught", e);
                    }
                }
        );
    }
}
