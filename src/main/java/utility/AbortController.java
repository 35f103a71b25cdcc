/*
 * Lets one party cancel work that others watch: workers get the inner signal to poll the aborted
 * flag or subscribe callbacks, which all land in the controller's shared set. abort sets the flag
 * before running the callbacks, so any callback checking the signal already sees it aborted. Each
 * callback's exception is logged and collected instead of stopping the rest.
 */
package utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

public class AbortController {
    private static Logger logger = Logger.getLogger("abort_controller");

    private Set<Runnable> callbacks = new HashSet<>();

    public final AbortSignal signal = new AbortSignal();

    /**
     * The set is never cleared, so calling abort again reruns every callback still subscribed.
     */
    public List<Exception> abort() {
        signal.aborted = true;
        List<Exception> exceptions = new ArrayList<>();

        // Runs in hash-set order, not subscription order; subscribing the same Runnable twice
        // registers it once. Walks a copy, as a callback may unsubscribe itself.
        for (Runnable callback : new ArrayList<>(this.callbacks)) {
            try {
                callback.run();
            } catch (Exception e) {
                exceptions.add(e);
                logger.log(Level.SEVERE, "An error occurred while aborting.", e);
            }
        }

        return exceptions;
    }

    public class AbortSignal {
        @Getter
        private boolean aborted = false;

        public void subscribe(Runnable callback) {
            callbacks.add(callback);
        }

        public void unsubscribe(Runnable callback) {
            callbacks.remove(callback);
        }

        public void throwIfAborted() throws InterruptedException {
            if (aborted) {
                throw new InterruptedException("Execution has been aborted.");
            }
        }
    }
}
