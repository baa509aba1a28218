package app.ui.ids;

/**
 * View ids used by the showcase layout.
 */
public final class ViewIds {
    /**
     * Callers inline these compile-time constants, so changing any value requires recompiling
     * every user.
     */
    public final static int content_box = 2131361972;
    public final static int tv_content = 2131362544;
    public final static int tv_dismiss = 2131362545;
    public final static int tv_skip = 2131362568;
    public final static int tv_title = 2131362571;

}
