/*
 * Encodes bitmaps to PNG bytes, renders a QR code with an optional centred logo, converts dp to
 * pixels and saves a bitmap as a timestamped PNG file. The methods share no state and each stands
 * alone. The QR method turns a ZXing bit matrix into black and white pixels and then draws the
 * logo on a mutable copy. The save method reports its outcome only through the callback, never by
 * return value or exception.
 */
package com.obberex.ynzzg.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.huantansheng.easyphotos.utils.bitmap.SaveBitmapCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the bytes keep every pixel; recycling
        // happens only after compression, so with needRecycle true the caller must not touch the
        // bitmap afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 生成中间带 logo 的二维码
     */
    public static Bitmap createQRCodeAddLogo(String text, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H lets a code still decode with roughly 30% of it hidden, which leaves room for
        // the logo drawn over the centre.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // An encoding failure reaches the caller as null, not as an exception.
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row y starts at index y * width, so each requested pixel reads exactly one
                // matrix cell.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // A bitmap built from a pixel array is immutable; the mutable copy is what lets the Canvas
        // below draw the logo onto it.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (logo != null) {
            // logo 占二维码的五分之一, 居中
            int logoWidth = width / 5;
            int logoHeight = height / 5;
            int left = (width - logoWidth) / 2;
            int top = (height - logoHeight) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
        }
        return bitmap;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 +
        // 0.5, which becomes 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 把图片保存到目录 dirPath 下, 文件名以 namePrefix 开头; notifyMedia 时通知媒体库(相册可见)
     */
    public static void saveBitmapToDir(Activity activity, String dirPath, String namePrefix, Bitmap bitmap,
                                       boolean notifyMedia, SaveBitmapCallBack callBack) {
        File dir = new File(dirPath);
        // mkdirs runs only when the folder is missing; if creation fails, onCreateDirFailed is the
        // only callback and nothing is written.
        if (!dir.exists() && !dir.mkdirs()) {
            callBack.onCreateDirFailed();
            return;
        }
        // The millisecond timestamp keeps saves with the same prefix from overwriting each other
        // unless they fall in the same millisecond.
        File file = new File(dir, namePrefix + System.currentTimeMillis() + ".png");
        // try-with-resources closes the stream even when writing fails; an IOException reports
        // onIOFailed and skips both the media scan and onSuccess.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            callBack.onIOFailed(e);
            return;
        }
        if (notifyMedia) {
            // The scan runs without waiting for it to finish, so onSuccess can arrive before the
            // file shows up in gallery apps.
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
        }
        callBack.onSuccess(file);
    }
}
