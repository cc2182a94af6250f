// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads), which no registry here
// serves. There is no ad network behind it: the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An ad banner that shows no ad.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Empty; the real AdView resumes its ad here.
     */
    public void resume() {
    }

    public void pause() {
    }
}
