package app.ui.ids;

/**
 * Configuration of a showcase sequence.
 */
public class k_2 {
    private long delay;

    /** Wait before each item is shown, in milliseconds. */
    public void j(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
