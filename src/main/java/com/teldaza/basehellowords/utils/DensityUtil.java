package com.teldaza.basehellowords.utils;

import android.content.Context;

public class DensityUtil {
    /** Converts pixels to sp at the context's font scale. */
    public static int px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
