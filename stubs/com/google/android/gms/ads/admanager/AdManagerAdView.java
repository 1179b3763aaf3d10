// Stand-in for Google Ad Manager's banner view (an ad service's SDK, not rebuilt): a plain view.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

public class AdManagerAdView extends FrameLayout {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
