// Stand-in for the GeckoView renderer, which is not served: the view that shows a session.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public GeckoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setSession(GeckoSession session) { this.session = session; }
}
