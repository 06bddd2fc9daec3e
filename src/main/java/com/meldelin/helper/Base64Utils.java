package com.meldelin.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Base64Utils
{
    private static final String TAG = Base64Utils.class.getSimpleName();

    /**
     * Encodes a bitmap as PNG in Base64 text, null for no bitmap.
     */
    public static String toBase64(Bitmap bitmap)
    {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static String toBase64(String text, Charset charset)
    {
        return Base64.encodeToString(text.getBytes(charset), Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 image data, null when it is missing or no image.
     */
    public static Bitmap toBitMap(String encoded)
    {
        if (encoded == null || encoded.isEmpty())
            return null;
        try
        {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e)
        {
            Crashlytics.log(Log.ERROR, TAG, "toBitMap: Invalid Base64 image data");
            return null;
        }
    }

    /**
     * Decodes Base64 text to a UTF-8 string, "" when it is missing or not Base64.
     */
    public static String toUTF8(String encoded)
    {
        if (encoded == null)
            return "";
        try
        {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e)
        {
            Crashlytics.log(Log.ERROR, TAG, "toUTF8: Invalid Base64 text");
            return "";
        }
    }
}
