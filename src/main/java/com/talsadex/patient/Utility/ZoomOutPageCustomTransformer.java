/*
 * Scales and fades ViewPager pages by their distance from the center, so side pages look smaller
 * and dimmer than the current one.
 */
package com.talsadex.patient.Utility;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageCustomTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MAX_SCALE = 0.935f;
    private static final float ALPHA_FADE = 0.7f;
    private static final float ALPHA_DEFAULT = 1f;

    @Override
    public void transformPage(View view, float position) {
        scalePage(position, view);
        if (position <= -0.75 || position >= 0.75) {
            // This page is far from the center, fade it.
            view.setAlpha(ALPHA_FADE);
        } else {

            view.setAlpha(ALPHA_DEFAULT);
        }
    }

    private void scalePage(float position, View view) {
        // Scale is 1 - |position| clamped to 0.85..0.935, so even the centered page is 0.935;
        // position 0.1 gives 0.9 and position 0.5 gives 0.85.
        float scale = Math.min(Math.max(MIN_SCALE, 1 - Math.abs(position)), MAX_SCALE);

        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
