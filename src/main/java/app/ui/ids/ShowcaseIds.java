package app.ui.ids;

/**
 * Layout id of the showcase content.
 */
public final class ShowcaseIds {
    /**
     * Inlined into callers as a constant; recompile all users after changing it.
     */
    public final static int showcase_content = 2131558623;
}
