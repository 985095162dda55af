// Stand-in for EasyPhotos (com.huantansheng.easyphotos, not served): what to start, camera or album.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;

public class AlbumBuilder {
    private final Activity activity;
    private final boolean camera;
    private String authority;

    AlbumBuilder(Activity activity, boolean camera) {
        this.activity = activity;
        this.camera = camera;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        this.authority = authority;
        return this;
    }

    /**
     * Starts PickActivity here, rather than the album screen that EasyPhotos itself opens.
     */
    public void start(int requestCode) {
        Intent intent = new Intent(activity, PickActivity.class)
                .putExtra(PickActivity.EXTRA_CAMERA, camera)
                .putExtra(PickActivity.EXTRA_AUTHORITY, authority);
        activity.startActivityForResult(intent, requestCode);
    }
}
