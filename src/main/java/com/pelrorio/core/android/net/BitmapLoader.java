/*
 * Decodes a loader's HTTP response into a Bitmap, reading the whole body into memory; undecodable
 * data, for which decodeByteArray returns null, is reported as an IOException naming the url.
 */
package com.pelrorio.core.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrorio.core.net.Loader;

import java.io.IOException;

import okhttp3.Response;

public class BitmapLoader extends Loader<Bitmap> {

    @Override
    protected Bitmap onResponse(Response response) throws Exception {
        byte[] data = response.body().bytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        return bitmap;
    }
}
