package com.nornenix.ebook.app.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows an image from a URL or a local file path in an ImageView: the placeholder at once, the image when it has
 * been fetched and decoded in the background. A view that was given another URL meanwhile keeps the newer one.
 */
public class ImageLoader {
    /** The placeholder of a book cover. */
    public static final int defaultImage = R.drawable.land_default_cover;

    /**
     * One client serves every load; a connect times out after 10 s and a read after 15 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity counts bytes because sizeOf returns getByteCount: a 1000×1000 ARGB_8888 bitmap uses
     * 4,000,000 of the 4,194,304, so only about one such image stays cached.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void load(String url, ImageView imageView) {
        load(url, imageView, defaultImage, null);
    }

    public static void load(String url, ImageView imageView, int placeholder) {
        load(url, imageView, placeholder, null);
    }

    public static void load(final String url, final ImageView imageView, int placeholder,
                            final BqImageLoader.OnLoadImageListener listener) {
        if (imageView == null) {
            return;
        }
        // The tag is set before any early return, so a late result for a URL the view had before
        // fails the check on the main thread and is dropped.
        imageView.setTag(R.id.image_loader_url, url);
        // LruCache rejects null keys, so a null URL skips the lookup.
        Bitmap cached = url == null ? null : CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        // Placeholder 0 leaves whatever the view shows now.
        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
        // A null or empty URL reports failure at once, with the placeholder left in place.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                if (bitmap != null) {
                    // Only successful decodes are cached, so a failed URL is fetched again on its
                    // next load.
                    CACHE.put(url, bitmap);
                }
                // Views may be touched only on the main thread, hence the post back through MAIN.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view was given another URL or null meanwhile; this result is dropped
                        // and no listener is called.
                        if (!url.equals(imageView.getTag(R.id.image_loader_url))) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url) {
        try {
            // execute() blocks until the response arrives, which is why decode runs only on the
            // background executor.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute();
                try {
                    // A non-2xx status or a missing body yields null; decodeByteArray also returns
                    // null when the bytes are not an image.
                    if (!response.isSuccessful() || response.body() == null) {
                        return null;
                    }
                    byte[] bytes = response.body().bytes();
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } finally {
                    // Closing in finally frees the connection on every path, the early return
                    // included.
                    response.close();
                }
            }
            String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
            return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        } catch (Exception e) {
            // Any network, IO or decode failure becomes null, which the posted step turns into
            // onFailed.
            return null;
        }
    }
}
