/*
 * Stand-in of the ad SDK's banner view, shipped with the app so that it builds and runs on hosts
 * without the ad service (the ad service is not rebuilt here). It is a plain, empty view that the
 * layout inflates; loadAd shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request and shows nothing: there is no ad service behind this stand-in. */
    public void loadAd(AdRequest request) {
    }
}
