package app.ui.ids;

/**
 * Rectangle shape of a showcase highlight, in pixels. A side of 0 takes the target's own size.
 */
public class RectangleShape {
    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
