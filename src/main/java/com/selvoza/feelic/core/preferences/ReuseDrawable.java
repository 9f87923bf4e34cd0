/*
 * Caches drawables by resource id so repeated lookups return one shared Drawable instance.
 * clearCallbacks detaches the cached drawables from their views but keeps them, while
 * clearDrawables empties the cache so the next lookup loads afresh.
 */
package com.selvoza.feelic.core.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReuseDrawable {
    private static HashMap<Integer, Drawable> drawables = new HashMap<>();
    /**
     * Loads through the context's resources only on a cache miss; every caller gets the same
     * object, so changing its bounds or alpha affects every user.
     */
    public static Drawable getDrawable(Context context, int res) {
        Drawable d = drawables.get(res);
        if (d == null) {
            d = context.getResources().getDrawable(res);
            drawables.put(res, d);
        }
        return d;
    }

    public static void clearDrawables() {
        drawables.clear();
    }

    public static void clearCallbacks() {
        Iterator it = drawables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            Drawable d = (Drawable) pairs.getValue();
            d.setCallback(null);
        }
    }
}
