package engineEvents;

import io.socket.emitter.Emitter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A listener on one engine event, as SocketIoManager registered it.
 */
@Getter
@AllArgsConstructor
public class Subscription {
    /**
     * removeSocketIoSubscription takes this name and callback off the socket again.
     */
    private final String eventName;
    private final Emitter.Listener callback;
    private final boolean subscribeOnce;
}
