/*
 * Serializes an object to JSON once, when the publisher is built, and hands the string to the HTTP
 * client as the request body. subscribe and contentLength both delegate to the wrapped string
 * publisher, so the length reported is that of the encoded JSON.
 */
package utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.util.concurrent.Flow;

/**
 * Simple, dynamic body publisher.
 *
 * @param <TObject> the type of object serialized to JSON as the request body
 */
public class DynamicBodyPublisher<TObject> implements HttpRequest.BodyPublisher {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpRequest.BodyPublisher stringPublisher;

    public DynamicBodyPublisher(TObject objectToMap) {
        try {
            String mappedObject = objectMapper.writeValueAsString(objectToMap);
            System.out.println(mappedObject);
            stringPublisher = HttpRequest.BodyPublishers.ofString(mappedObject);
        } catch (JsonProcessingException e) {
            // A serialization failure escapes the constructor as an unchecked exception, so
            // callers need no throws clause.
            throw new RuntimeException("Uncaught", e);
        }
    }

    @Override
    public void subscribe(Flow.Subscriber<? super ByteBuffer> subscriber) {
        stringPublisher.subscribe(subscriber);
    }

    @Override
    public long contentLength() {
        return stringPublisher.contentLength();
    }
}
