package lib;

import dataModels.iam.Identity;

import engineEvents.Subscription;

import errors.UnauthorizedError;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

/**
 * Keeps one socket.io connection to the engine per identity, authenticated with the identity's
 * token, and the event subscriptions on it.
 */
public class SocketIoManager implements AutoCloseable {
    private final URI engineUrl;
    /**
     * Keyed by Identity's equals, so equal identities share a socket. The concurrent map lets
     * several threads subscribe at once.
     */
    private final Map<Identity, Socket> sockets = new ConcurrentHashMap<>();

    public SocketIoManager(@NonNull URI engineUrl) {
        this.engineUrl = engineUrl;
    }

    /**
     * Opens the identity's socket if it has none yet, then listens on the route: on every event, or
     * only on the next one when subscribeOnce is set.
     */
    @NonNull
    public Subscription createSocketIoSubscription(@NonNull Identity identity, @NonNull String route, @NonNull Emitter.Listener callback, boolean subscribeOnce) throws UnauthorizedError {
        // Checked before connecting, so no socket goes out with the header "Bearer null".
        if (identity.getToken() == null) {
            throw new UnauthorizedError("The identity has no token to open a socket with.");
        }

        // computeIfAbsent connects at most once per identity, even when threads race for the same
        // one.
        Socket socket = sockets.computeIfAbsent(identity, this::connectSocket);

        if (subscribeOnce) {
            socket.once(route, callback);
        } else {
            socket.on(route, callback);
        }

        // Keep this to unregister the callback through removeSocketIoSubscription.
        return new Subscription(route, callback, subscribeOnce);
    }

    public void removeSocketIoSubscription(@NonNull Identity identity, @NonNull Subscription subscription) {
        Socket socket = sockets.get(identity);

        // For an identity without a socket, removal does nothing.
        if (socket != null) {
            socket.off(subscription.getEventName(), subscription.getCallback());
        }
    }

    /**
     * @return the identity's socket, or null if it has none.
     */
    public Socket getSocketForIdentity(@NonNull Identity identity) {
        return sockets.get(identity);
    }

    public void disconnectSocket(@NonNull Identity identity) {
        // Removed first, so the next subscription for the identity opens a new socket.
        Socket socket = sockets.remove(identity);

        if (socket != null) {
            socket.disconnect();
        }
    }

    @Override
    public void close() {
        // The key set of a ConcurrentHashMap may be changed while iterating it without
        // ConcurrentModificationException.
        for (Identity identity : sockets.keySet()) {
            disconnectSocket(identity);
        }
    }

    private Socket connectSocket(Identity identity) {
        IO.Options options = IO.Options.builder()
            .setExtraHeaders(Map.of("Authorization", List.of("Bearer " + identity.getToken())))
            .build();

        // connect() starts connecting and returns the socket, which can take listeners before it
        // is connected.
        return IO.socket(engineUrl, options).connect();
    }
}
