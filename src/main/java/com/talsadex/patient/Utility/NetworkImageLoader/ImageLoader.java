/*
 * Fetches images by URL into image views or bitmap callbacks, with two cache levels.
 * fetchImageBitmap first checks a shared in-memory LRU keyed by URL and requested size. On a miss
 * it hands the work to a three-thread pool, where loadBitmap uses the disk copy named by the MD5
 * of the URL, downloads it first if it is absent, and decodes it, downsampled when a size is
 * given. The bitmap, null on any failure, is posted to the main thread. clearCachedImage drops
 * both levels for one URL so that the next load downloads it again.
 */
package com.talsadex.patient.Utility.NetworkImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from the API with the session's headers, following redirects, into image views or
 * as bitmaps. Downloads are kept on disk (cache folder Constants.FILE_CACHE_FOLDER) and decoded
 * bitmaps in memory, both keyed by URL. Listeners are called on the main thread, on failure too.
 */
public class ImageLoader {

    private static final String DEBUG_TAG = "ImageLoader";

    /** Placeholder resource id meaning "show no placeholder". */
    public static final int EMPTY_PLACEHOLDER = 0;

    /**
     * Shared by all instances and capped at 8 MiB of pixel data, because sizeOf counts each
     * bitmap's bytes. For example, one 1024x1024 ARGB_8888 bitmap takes 4 MiB, half the cap, and
     * the least recently used entries are evicted once the cap is passed.
     */
    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * At most three downloads or decodes run at once; the threads are daemons, so idle pool
     * threads do not hold up process exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, DEBUG_TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface ImageLoadedListener {
        void imageLoaded();
    }

    public interface BitmapFetchedListener {
        /** The bitmap is null when the image could not be had. */
        void bitmapFetched(Bitmap bitmap);
    }

    private final File cacheFolder;
    /**
     * Sent with every download; WebService.openConnection skips null or empty values. The map is
     * stored as passed, so later changes to it affect later downloads.
     */
    private final HashMap<String, String> headers;

    public ImageLoader(Context context, HashMap<String, String> headers) {
        this.cacheFolder = new File(context.getCacheDir(), Constants.FILE_CACHE_FOLDER);
        this.headers = headers;
    }

    public void loadImage(String url, int placeholderResId, ImageView imageView, Context context) {
        loadImage(url, placeholderResId, imageView, 0, 0, null, context);
    }

    /**
     * Shows the placeholder (unless EMPTY_PLACEHOLDER), then the image, decoded to about width x
     * height (0 = full size).
     */
    public void loadImage(String url, int placeholderResId, final ImageView imageView, int width, int height,
                          final ImageLoadedListener imageLoadedListener, Context context) {
        if (placeholderResId != EMPTY_PLACEHOLDER) {
            imageView.setImageResource(placeholderResId);
        }
        fetchImageBitmap(url, width, height, new BitmapFetchedListener() {
            @Override
            public void bitmapFetched(Bitmap bitmap) {
                // A failed load leaves the placeholder or the previous image in place, yet the
                // listener is still told the load finished.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                if (imageLoadedListener != null) {
                    imageLoadedListener.imageLoaded();
                }
            }
        }, context);
    }

    public void fetchImageBitmap(final String url, final int width, final int height,
                                 final BitmapFetchedListener bitmapFetchedListener, Context context) {
        // The size is part of the key, so the same URL u is cached separately as "u#100x100" and
        // as full size "u#0x0".
        final String memoryKey = url + "#" + width + "x" + height;
        // A memory hit calls the listener at once on the caller's thread, without a post. A null
        // URL skips the cache and ends as a null bitmap delivered on the main thread.
        Bitmap cached = url == null ? null : MEMORY_CACHE.get(memoryKey);
        if (cached != null) {
            bitmapFetchedListener.bitmapFetched(cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = url == null ? null : loadBitmap(url, width, height);
                if (bitmap != null) {
                    MEMORY_CACHE.put(memoryKey, bitmap);
                }
                // A null bitmap is posted as well, so each request that misses the memory cache
                // gets exactly one callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bitmapFetchedListener.bitmapFetched(bitmap);
                    }
                });
            }
        });
    }

    public void clearCachedImage(String url) {
        if (url == null) {
            return;
        }
        // Walks a copy of the keys so entries can be removed during the loop; the "#" suffix
        // catches every size variant cached for this URL.
        for (String key : MEMORY_CACHE.snapshot().keySet()) {
            if (key.startsWith(url + "#")) {
                MEMORY_CACHE.remove(key);
            }
        }
        cacheFile(url).delete();
    }

    private Bitmap loadBitmap(String url, int width, int height) {
        File file = cacheFile(url);
        // Once a disk copy exists, it is used without asking the server again.
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            // This first pass reads only the image dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sampleSize = 1;
            // Doubles the sample size while one more halving would still keep both sides at or
            // above the request. For 4000x3000 asked at 500x500, the size goes 1, 2, 4 and stops
            // before 8 because 3000/8 = 375 is below 500, so the image decodes at about 1000x750.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            // Fresh options so that inJustDecodeBounds is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            // not an image: drop it so the next load asks again
            file.delete();
        }
        return bitmap;
    }

    private boolean download(String url, File file) {
        // The body goes to a ".part" file that is renamed only after the whole body has arrived,
        // so an interrupted download leaves no truncated file for loadBitmap to treat as cached.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = WebService.openConnection(url, headers);
            // Any status outside 200–299 fails before anything is written to disk.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            cacheFolder.mkdirs();
            InputStream inputStream = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.close();
            inputStream.close();
            // The download succeeds only if the rename succeeds.
            return partFile.renameTo(file);
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "Image download failed: " + url + " " + e);
            partFile.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File cacheFile(String url) {
        String name;
        try {
            // The MD5 of the URL gives a fixed-length name of 32 hex digits with no path
            // characters; the %032x format keeps leading zeros that BigInteger would drop.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the name is the URL's hashCode in hex.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(cacheFolder, name);
    }
}
