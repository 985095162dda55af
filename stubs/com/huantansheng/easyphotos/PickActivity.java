// Stand-in for EasyPhotos (com.huantansheng.easyphotos, not served): hands on to the system camera
// (ACTION_IMAGE_CAPTURE into a file shared through the given authority) or the system picker
// (ACTION_GET_CONTENT image/*, copied to a file), then returns the photo to its caller.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PickActivity extends Activity {
    static final String EXTRA_CAMERA = "camera";
    static final String EXTRA_AUTHORITY = "authority";
    private static final int REQUEST = 1;

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoFile = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent;
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                            getIntent().getStringExtra(EXTRA_AUTHORITY), photoFile))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        }
        startActivityForResult(intent, REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && !getIntent().getBooleanExtra(EXTRA_CAMERA, false) && data != null
                && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photoFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                resultCode = RESULT_CANCELED;
            }
        }
        // At most one photo is ever returned, while the album in EasyPhotos lets a caller choose
        // several.
        if (resultCode == RESULT_OK && photoFile.length() > 0) {
            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(new Photo(photoFile.getAbsolutePath()));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
