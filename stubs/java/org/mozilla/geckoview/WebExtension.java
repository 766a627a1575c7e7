// Stand-in for the GeckoView renderer, which is not served: the messaging extension and its port.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebExtension {
    public interface MessageDelegate { void onConnect(Port port); }

    public interface PortDelegate {
        void onPortMessage(Object message, Port port);
        default void onDisconnect(Port port) {}
    }

    /** The port of the page's content script; every message the app posts to the page is recorded. */
    public static class Port {
        public static final List<JSONObject> POSTED = new ArrayList<>();
        public static Port active;
        private PortDelegate delegate;

        public void postMessage(JSONObject message) { POSTED.add(message); }

        public void setDelegate(PortDelegate delegate) { this.delegate = delegate; }

        /** The host hands a page message to the app, as the content script would. */
        public void receive(JSONObject message) { delegate.onPortMessage(message, this); }

        public void disconnect() {
            if (delegate != null) delegate.onDisconnect(this);
            if (active == this) active = null;
        }
    }

    public final String location;
    public final String id;
    private MessageDelegate messageDelegate;
    private Port port;

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) { this.messageDelegate = delegate; }

    void connect() {
        if (messageDelegate != null && port == null) {
            port = new Port();
            Port.active = port;
            messageDelegate.onConnect(port);
        }
    }
}
