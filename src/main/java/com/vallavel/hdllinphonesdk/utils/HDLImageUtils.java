/*
 * Saves a bitmap as a full-quality JPEG, named from the current millisecond time, in the shared
 * Pictures folder, then asks the media scanner to index it.
 */
package com.vallavel.hdllinphonesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class HDLImageUtils {

    /**
     * 保存图片到相册：写入 Pictures 目录并通知媒体库扫描
     *
     * @return false: 没有图片或写入失败
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "lp_" + System.currentTimeMillis() + ".jpg");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            HDLLog.e("HDLImageUtils", "saveImageToGallery: " + e.getMessage());
            return false;
        }
        // This is reached only after a complete write, so a failed or refused compress never
        // reaches the scanner.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }
}
