package com.oblato.zozo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes an upload copy of a picked photo: at most 1280 pixels on the long side, jpg, in the
 * app's cache folder; optionally no bigger than a given number of bytes.
 */
public class PhotoOperate {

    private static final int MAX_SIDE = 1280;

    private Context mContext;

    public PhotoOperate(Context context) {
        mContext = context;
    }

    public File scal(Uri uri) throws IOException {
        return scal(uri, 0);
    }

    /**
     * @param maxBytes the largest file wanted (lower jpg quality until it fits), 0 for no limit
     */
    public File scal(Uri uri, int maxBytes) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = open(uri);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        int sample = 1;
        int side = Math.max(opts.outWidth, opts.outHeight);
        while (side / sample > MAX_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        in = open(uri);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        if (bmp == null) {
            throw new IOException("not a picture: " + uri);
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (Math.max(w, h) > MAX_SIDE) {
            float scale = (float) MAX_SIDE / Math.max(w, h);
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
            if (scaled != bmp) {
                bmp.recycle();
                bmp = scaled;
            }
        }
        int quality = 85;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (maxBytes > 0 && out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bmp.recycle();

        File dir = mContext.getExternalCacheDir();
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        File file = new File(dir, "scal_" + System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()) + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            out.writeTo(fos);
        } finally {
            fos.close();
        }
        return file;
    }

    private InputStream open(Uri uri) throws FileNotFoundException {
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }
}
