// Stand-in for the GeckoView renderer, which is not served: records the pages it is asked to load.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    /**
     * GeckoView's GeckoSession has neither of these: here each page shown is appended to LOADED,
     * and active is the session opened last until it is closed.
     */
    public static final List<String> LOADED = new ArrayList<>();
    public static GeckoSession active;

    public static class Settings {
        public boolean allowJavascript;
        public String userAgentOverride;
        public void setAllowJavascript(boolean allow) { allowJavascript = allow; }
        public void setUserAgentOverride(String userAgent) { userAgentOverride = userAgent; }
    }

    public static class Loader {
        String uri;
        public Loader uri(String uri) { this.uri = uri; return this; }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {}
        default void onKill(GeckoSession session) {}
    }

    public interface PromptDelegate {}

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        class LoadRequest {
            public final String uri;
            public final int target;
            public LoadRequest(String uri, int target) { this.uri = uri; this.target = target; }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
    }

    private final Settings settings = new Settings();
    private final List<String> history = new ArrayList<>();
    private GeckoRuntime runtime;
    public PromptDelegate promptDelegate;
    public ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;

    public Settings getSettings() { return settings; }

    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }

    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }

    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        active = this;
    }

    public void close() {
        runtime = null;
        if (active == this) active = null;
    }

    public void load(Loader loader) { show(loader.uri); }

    public void loadUri(String uri) { show(uri); }

    public void goBack() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            show(history.remove(history.size() - 1));
        }
    }

    /** The host clicks a link in the page: the navigation delegate decides whether it loads. */
    public void click(String uri, int target) {
        // click has no counterpart in GeckoView: it asks the navigation delegate as a link in the
        // page would, and a null result counts as allow.
        GeckoResult<AllowOrDeny> result = navigationDelegate == null ? null
                : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, target));
        // A new window is the app's to open (it loads the page itself)
        if ((result == null || result.getValue() == AllowOrDeny.ALLOW) && target != NavigationDelegate.TARGET_WINDOW_NEW) {
            show(uri);
        }
    }

    private void show(String uri) {
        if (runtime == null) {
            throw new IllegalStateException("Session is not open: " + uri);
        }
        history.add(uri);
        LOADED.add(uri);
        runtime.pageLoaded();
    }
}
