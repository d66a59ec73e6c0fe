/*
 * Counts pending events and calls the listener once when the count reaches zero or below; reset
 * re-arms it for another round.
 */
package ai.velvalio.app.browser;

class EventGroup {

    interface CompletionListener {
        void onComplete();
    }

    private final CompletionListener listener;
    private int count;
    private boolean complete;

    EventGroup(CompletionListener listener) {
        this.listener = listener;
    }

    void enter() {
        count++;
    }

    void leave() {
        count--;
        // The complete flag stops repeat firing.
        if (count <= 0 && !complete) {
            complete = true;
            listener.onComplete();
        }
    }

    void reset() {
        count = 0;
        complete = false;
    }

}
