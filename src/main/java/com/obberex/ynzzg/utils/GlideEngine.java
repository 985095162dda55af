package com.obberex.ynzzg.utils;

import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * 相册用的图片加载引擎
 */
public class GlideEngine implements ImageEngine {
    private static final GlideEngine INSTANCE = new GlideEngine();

    public static GlideEngine getInstance() {
        return INSTANCE;
    }
}
