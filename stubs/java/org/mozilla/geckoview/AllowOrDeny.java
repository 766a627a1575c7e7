// Stand-in for the GeckoView renderer, which is not served: only what the app calls.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
