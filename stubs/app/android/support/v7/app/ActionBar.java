package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar: hands on to the framework ActionBar.
 */
public class ActionBar {
    /**
     * The framework action bar does the work; the support library's ActionBar is abstract and has
     * many more methods.
     */
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
