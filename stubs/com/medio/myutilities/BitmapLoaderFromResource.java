// Replacement written for this app: decodes drawables subsampled to a size, also off the main thread.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapLoaderFromResource {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BitmapLoader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Returns the drawable decoded at the largest power-of-2 subsampling that keeps it at least
     * reqWidth x reqHeight, or null when resId is 0 or the decode fails.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res,
            int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        if (resId == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                Math.max(1, reqWidth), Math.max(1, reqHeight));
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes in the background, caches the bitmap under String.valueOf(resId) and shows it only
     * if the view's ImageHolder tag still names the row it had when the load started.
     */
    @SuppressWarnings("unchecked")
    public static void loadBitmap(final Context context, final int resId, final ImageView imageView,
            final int width, final int height, final Bitmap.Config config, final LruCache cache) {
        final ImageHolder holder = (ImageHolder) imageView.getTag();
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = decodeSampledBitmapFromResourceMemOpt(context,
                    context.getResources(), resId, width, height, config);
            MAIN.post(() -> {
                if (bitmap != null && cache != null) {
                    cache.put(String.valueOf(resId), bitmap);
                }
                Object tag = imageView.getTag();
                if (holder != null && tag instanceof ImageHolder
                        && ((ImageHolder) tag).position == holder.position) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    holder.progress.setVisibility(View.INVISIBLE);
                }
            });
        });
    }
}
