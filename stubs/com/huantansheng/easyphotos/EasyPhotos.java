// Stand-in for EasyPhotos (com.huantansheng.easyphotos, not served): takes one photo with the system camera
// or picks one with the system picker, and returns it under "keyOfEasyPhotosResult" as a list of Photo.
package com.huantansheng.easyphotos;

import android.app.Activity;

import com.huantansheng.easyphotos.engine.ImageEngine;

public class EasyPhotos {
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";

    public static AlbumBuilder createCamera(Activity activity, boolean isSendCapture) {
        return new AlbumBuilder(activity, true);
    }

    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, boolean useWidth,
                                           ImageEngine imageEngine) {
        // isShowCamera is ignored, unlike EasyPhotos, which then shows a camera button in its
        // album.
        return new AlbumBuilder(activity, false);
    }
}
