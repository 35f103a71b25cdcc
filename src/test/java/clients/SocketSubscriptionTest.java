/*
 * Checks the socket.io subscriptions of the HTTP clients against the engine's process_started
 * event. ProcessEventsClient opens the protected subscribe and remove calls to the tests and
 * shares the socket manager of the inherited Client. Each event's processInstanceId goes into a
 * blocking queue. A timed poll that returns an id shows delivery, and a 500 ms poll that returns
 * null shows that nothing arrived. Other tests cover subscribe-once, close across identities, a
 * client without a socket manager and an identity without a token.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataModels.iam.Identity;

import engineEvents.Subscription;

import errors.UnauthorizedError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SocketSubscriptionTest extends EngineTest {
    /**
     * A client that offers the engine's process_started event, on the socket manager of a Client.
     */
    static class ProcessEventsClient extends ProcessModelHttpClient {
        /**
         * Reusing the Client's socketIoManager means this client's subscriptions show up in the
         * connection state of the Client's own members.
         */
        ProcessEventsClient(Client client, Identity identity) throws Exception {
            super(client.processModels.getEngineUrl(), identity, client.processModels.socketIoManager);
        }

        Subscription onProcessStarted(BlockingQueue<String> started, boolean subscribeOnce) throws Exception {
            // The listener treats the first event argument as a JSONObject. optString yields an
            // empty string when processInstanceId is missing instead of throwing.
            return createSocketIoSubscription("process_started", args -> started.add(((JSONObject) args[0]).optString("processInstanceId")), subscribeOnce, null);
        }

        void remove(Subscription subscription) {
            removeSocketIoSubscription(subscription, null);
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty queue.
     */
    private final BlockingQueue<String> started = new LinkedBlockingQueue<>();

    @Test
    void aSubscriptionDeliversTheEnginesEventsUntilRemoved() throws Exception {
        var events = new ProcessEventsClient(client, identity);
        var subscription = events.onProcessStarted(started, false);
        awaitConnected(identity);

        // processInstances never subscribed itself; it reports connected because it shares the
        // socket manager.
        assertTrue(client.processInstances.connected());
        assertTrue(client.processInstances.isSocketConnected(null));
        String processInstanceId = start("greeting_process", "Ada");
        assertEquals(processInstanceId, started.poll(5, TimeUnit.SECONDS));

        events.remove(subscription);
        start("greeting_process", "Bob");
        // After removal, 500 ms without an event is taken as proof that the listener is gone.
        assertNull(started.poll(500, TimeUnit.MILLISECONDS));

        client.processInstances.disconnectSocket(identity);
        // With a socket manager, connected() follows the socket, so it turns false after the
        // disconnect.
        assertFalse(client.processInstances.connected());
    }

    @Test
    void aSubscribeOnceSubscriptionGetsOneEvent() throws Exception {
        new ProcessEventsClient(client, identity).onProcessStarted(started, true);
        awaitConnected(identity);

        String first = start("greeting_process", "Ada");
        start("greeting_process", "Bob");

        assertEquals(first, started.poll(5, TimeUnit.SECONDS));
        // The second start produces no event because the subscribe-once listener has already
        // fired.
        assertNull(started.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void closeDisconnectsTheSocketsOfEveryIdentity() throws Exception {
        // A second identity gets its own socket on the same manager.
        var other = new Identity("other_token", "other_user", null);
        new ProcessEventsClient(client, identity).onProcessStarted(started, false);
        new ProcessEventsClient(client, other).onProcessStarted(started, false);
        awaitConnected(identity);
        awaitConnected(other);

        // Closing only the externalTasks member disconnects the sockets of both identities,
        // because every member shares one manager.
        client.externalTasks.close();

        assertFalse(client.processModels.isSocketConnected(identity));
        assertFalse(client.processModels.isSocketConnected(other));
    }

    @Test
    void aClientWithoutSocketManagerHasNoSocketConnected() throws Exception {
        // With a null socket manager, connected() is still true, but no socket is ever reported as
        // connected.
        var httpOnly = new ExternalTaskApiHttpClient(engineUrl, identity, null);

        assertTrue(httpOnly.connected());
        assertFalse(httpOnly.isSocketConnected(null));
    }

    @Test
    void anIdentityWithoutTokenIsUnauthorized() throws Exception {
        // An identity with a null token fails with UnauthorizedError as soon as it subscribes.
        var anonymous = new Identity(null, null, "session");

        assertThrows(UnauthorizedError.class, () -> new ProcessEventsClient(client, anonymous).onProcessStarted(started, false));
    }

    private void awaitConnected(Identity identity) throws Exception {
        // Polls every 20 ms, at most 250 times (about 5 s), until the socket of this identity
        // reports connected. It returns without failing if the socket never connects.
        for (int i = 0; i < 250 && !client.processModels.isSocketConnected(identity); i++) {
            Thread.sleep(20);
        }
    }
}
