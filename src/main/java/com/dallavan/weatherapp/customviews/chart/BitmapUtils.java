/*
 * Turns drawable resources into Bitmaps and handles bitmap memory. loadBitmap chooses a path by
 * drawable type: bitmap resources are decoded as mutable at a fixed 1/16 sampling, and vectors are
 * drawn onto a square ARGB_8888 bitmap sized from a dimension resource. recycleBitmap frees a
 * bitmap and returns null, so a caller can clear its field in the same assignment. copyBitmap
 * moves the pixels through a memory-mapped temp file in the cache directory into a new bitmap of
 * the same size and config, and recycles the source. calculateInSampleSize picks a power-of-two
 * sampling factor from measured bounds.
 */
package com.dallavan.weatherapp.customviews.chart;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.dallavan.weatherapp.core.Logger;
import com.tplay.local.weatherpro.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtils {
    /**
     * Any drawable that is neither a BitmapDrawable nor a VectorDrawable, such as a shape or color
     * drawable, ends in an IllegalArgumentException.
     */
    public static Bitmap loadBitmap(Context context, int resource) {
        Drawable d = ResourcesCompat.getDrawable(context.getResources(), resource, null);
        Logger.debugValues("mutablebmp", d);
        Bitmap mutableBitmap = null;
        if (d instanceof BitmapDrawable)
        {
            // The bitmap is decoded again from the resource id instead of being taken from d, so
            // the mutable flag and the sampling options apply.
            mutableBitmap = decodeSampled(context, resource);
        }
        else if (d instanceof VectorDrawable)
        {
            Logger.debugValues("mutablebmp", Build.VERSION.SDK_INT);

            // Below API 21 the drawable is wrapped and mutated, so drawing it does not change
            // state it shares with other instances of the same resource.
            if (Build.VERSION.SDK_INT < 21)
            {
                d = DrawableCompat.wrap(d).mutate();
            }

            Logger.debugValues("mutablebmp1", d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // The intrinsic size is only logged. The output is always a size-by-size square, with
            // the dimension truncated to whole pixels.
            int size = (int) context.getResources().getDimension(R.dimen.icon_size_xsmall);
            mutableBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableBitmap);
            // Bounds equal to the canvas make the vector scale to fill the whole square.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        }
        else
        {
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return mutableBitmap;
    }

    public static Bitmap recycleBitmap(Bitmap btm) {
        // Exceptions from recycle are printed and swallowed, and the result is null in every case.
        try {
            if (btm != null) {
                btm.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    @TargetApi(11)
    public static Bitmap decodeSampled(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable is only read by the decoder from API 11 on.
        if (Build.VERSION.SDK_INT >= 11) {
            options.inMutable = true;
        }
        // The fixed factor divides each side by 16, whatever the source size, so a 512x512 image
        // becomes 32x32.
        options.inSampleSize = 16;

        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    @TargetApi(14)
    public static Bitmap copyBitmap(Context context, Bitmap bitmap) {
        // Width, height and config are read first because the source is recycled before its
        // replacement is created.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();

        File cacheDir = context.getCacheDir();

        File file = null;
        RandomAccessFile accFile = null;
        try {
            // The temp file is named after the current millis. deleteOnExit is a backup to the
            // explicit deletes.
            file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
            file.deleteOnExit();
            accFile = new RandomAccessFile(file, "rw");
            FileChannel channel = accFile.getChannel();
            // set length of memory map = image size
            // the mode is important for modifying pixels afterwards
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);
            // The map holds exactly rowBytes * height bytes, which is what copyPixelsToBuffer
            // writes; 100x50 ARGB_8888 gives 400 * 50 = 20000.
            bitmap.copyPixelsToBuffer(buffer);
            // Recycling before createBitmap keeps the two pixel arrays from existing at once. The
            // caller's reference is unusable from here on.
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, config);
            // copyPixelsToBuffer left the position at the end, so without this rewind the read
            // would start past the data.
            buffer.position(0);
            bitmap.copyPixelsFromBuffer(buffer);
            channel.close();
            accFile.close();
            file.delete();
        } catch (Exception e) {
            // Any failure gives null. If it comes after the recycle, the bitmap that was passed in
            // is already recycled.
            return null;
        } finally {
            // Closing the file also closes its channel, when the copy failed half way.
            if (accFile != null) {
                try {
                    accFile.close();
                } catch (IOException ignored) {
                }
            }
            if (file != null) {
                file.delete();
            }
        }
        return bitmap;
    }

    // find inSampleSize
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The factor doubles while half of each side, divided by it, still meets the request.
            // For 2000x1500 asking 200x200: 750/2 = 375 passes and 750/4 = 187 stops, so the
            // result is 4.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
