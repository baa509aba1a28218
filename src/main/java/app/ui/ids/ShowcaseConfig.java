package app.ui.ids;

/**
 * Configuration of a showcase sequence.
 */
public class ShowcaseConfig {
    private long delay;

    /** Wait before each item is shown, in milliseconds. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
