// Stand-in for the maker's base library (com.hmc, not served): typed view look-up.
package com.hmc.utils;

import android.app.Activity;
import android.view.View;

public class ViewFindUtils {
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
