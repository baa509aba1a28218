package n.a.a.a.m;

/**
 * Rectangle shape of a showcase highlight, in pixels. A side of 0 takes the target's own size.
 */
public class d_2 {
    private final int width;
    private final int height;

    public d_2(int width, int height) {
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
