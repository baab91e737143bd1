/*
 * Decides whether a content URI or a file holds an image, preferring the resolver's MIME type and
 * otherwise decoding only the image header to see whether it yields dimensions.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaHelper {
    
    public static boolean checkIsImage(Context context, Uri uri){
        ContentResolver contentResolver = context.getContentResolver();
        String type = contentResolver.getType(uri);
        if(type != null){
            // A known MIME type decides alone, without opening the stream: "image/png" gives true,
            // "video/mp4" false.
            return type.startsWith("image/");
        }
        
        InputStream input = null;
        try {
            input = contentResolver.openInputStream(uri);
            if(input != null){
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds, so no pixel memory is allocated; when decoding fails,
                // outWidth and outHeight are set to -1 and the check returns false.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
                return options.outWidth > 0 && options.outHeight > 0;
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        
        // Reached when the stream could not be opened or was null.
        return false;
    }
    
    public static boolean checkFileIsImage(File file){
        InputStream input = null;
        try {
            // A missing or unreadable file throws FileNotFoundException, which is an IOException,
            // so the method returns false.
            input = new FileInputStream(file);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (IOException ignored) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }

        return false;
    }
}
