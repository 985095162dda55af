// Stand-in for the maker's base library (com.hmc, not served): loads an image address into a view through Glide.
package com.hmc.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideUtil {
    public static void loadImage(Context context, String url, int placeholder, ImageView view) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(view);
    }
}
