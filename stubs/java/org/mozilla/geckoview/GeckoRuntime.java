// Stand-in for the GeckoView renderer, which is not served: holds the settings and built-in extensions.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    public static class Settings {
        public boolean javaScriptEnabled;
        public boolean remoteDebuggingEnabled;
        public void setJavaScriptEnabled(boolean enabled) { javaScriptEnabled = enabled; }
        public void setRemoteDebuggingEnabled(boolean enabled) { remoteDebuggingEnabled = enabled; }
    }

    public class WebExtensionController {
        /** Installs an extension bundled with the app (the location must be a resource:// folder). */
        public GeckoResult<WebExtension> ensureBuiltIn(String location, String id) {
            if (location == null || !location.startsWith("resource://")) {
                return GeckoResult.fromException(new IllegalArgumentException("Not a built-in location: " + location));
            }
            extension = new WebExtension(location, id);
            return GeckoResult.fromValue(extension);
        }
    }

    private final Settings settings = new Settings();
    private final WebExtensionController controller = new WebExtensionController();
    private WebExtension extension;

    public static GeckoRuntime create(Context context) { return new GeckoRuntime(); }

    public Settings getSettings() { return settings; }

    public WebExtensionController getWebExtensionController() { return controller; }

    public void shutdown() {}

    /** A page was loaded: its content script connects to the app. */
    void pageLoaded() {
        if (extension != null) {
            extension.connect();
        }
    }
}
