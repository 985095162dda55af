/*
 * Callback that receives the chosen photo as a File once it is picked.
 */
package com.obberex.ynzzg.core.listener;

import java.io.File;

public interface OnPickPhotoListener {
    void onPhotoPicked(File imgFile);
}
