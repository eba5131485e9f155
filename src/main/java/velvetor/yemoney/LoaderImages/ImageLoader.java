/*
 * Fetches an image from an http(s) address or reads it from a file path on a shared pool of three
 * threads, shrinks it, caches it by its address string, and posts it to the main thread.
 * DisplayImage first records the latest address wanted for each ImageView. The posted step checks
 * that record again, so a view that was asked for another address in the meantime drops the older
 * bitmap. The cache and the pool are static and shared by every instance, while the view map
 * belongs to one instance.
 */
package velvetor.yemoney.LoaderImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from an http(s) address or a local file path off the main thread and sets it
 * on the ImageView on the main thread. Decoded bitmaps are kept in a small memory cache.
 */
public class ImageLoader {
    /**
     * Decoding halves the image by powers of two until neither side, after one more halving, would
     * still reach this size.
     */
    private static final int MAX_SIZE = 800;
    /**
     * With the default sizeOf, every entry counts as 1, so this holds 20 bitmaps whatever their
     * pixel size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Weak keys let views of a closed screen be collected. The value is the address most recently
     * asked for that view.
     */
    private final Map<ImageView, String> views = new WeakHashMap<ImageView, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        if (url == null || imageView == null) {
            return;
        }
        synchronized (views) {
            // This is recorded before the cache check, so a slower load for an earlier address
            // cannot later replace an image set from the cache now.
            views.put(imageView, url);
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null result means any failure, and the view then keeps whatever drawable it
                // already had.
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                // The bitmap is cached even if the view has moved on, so the next request for this
                // address is served at once.
                cache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (views) {
                            // Only the address still recorded for this view may be shown. Anything
                            // else is a stale load.
                            if (!url.equals(views.get(imageView))) {
                                return;
                            }
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // Any other string is opened as a local file path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                in = conn.getInputStream();
            } else {
                in = new FileInputStream(url);
            }
            // The whole image is buffered because it is decoded twice, once for its size and once
            // for its pixels.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            // For a 3000x2000 image: at sample 1, 1500 is still at least 800, so sample becomes 2.
            // At sample 2, 750 and 500 are both below 800, so the decode gives 1500x1000.
            while (options.outWidth / (sample * 2) >= MAX_SIZE || options.outHeight / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Throwable e) {
            return null;
        } finally {
            // Errors while closing are ignored so that the connection is still disconnected.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
