// Stand-in for EasyPhotos (com.huantansheng.easyphotos, not served): how saving a bitmap to a folder ended.
package com.huantansheng.easyphotos.utils.bitmap;

import java.io.File;
import java.io.IOException;

public interface SaveBitmapCallBack {
    void onSuccess(File file);

    void onCreateDirFailed();

    void onIOFailed(IOException exception);
}
