/*
 * Loads images from URLs into ImageViews off the main thread, looking each up first in an
 * in-memory LRU cache, then in a file named by the URL's MD5 under the app cache directory, and
 * only then downloading it over HTTPS. loadImage tags the view with its URL and queues it; one
 * worker thread drains the queue and stops after five idle seconds, and a later request starts a
 * new one. Results are posted to the handler's thread, and the two view tags pair the requested
 * URL with the image shown.
 */
package cz.quatano.android.dtest.tools;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.lib.ssl.SSLHttpClient;
import cz.quatano.android.lib.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoader {

    // size of internal cache to hold bitmaps: 1/3 of available memory class
    private volatile ThumbnailCache mCache;
    /**
     * Created in the constructor on the calling thread's looper; every bitmap is set on that
     * thread.
     */
    protected Handler handler;
    public static final String TAG = "ImageLoader";
    /**
     * The same view may be queued several times; later entries are skipped once it shows the
     * requested URL.
     */
    private ThreadSafeArrayList<ImageView> queue;
    protected Context mCtx;

    /**
     * Tag for current request
     */
    private static final int TAG_REQUEST = R.id.date;
    /**
     * Tag for current loaded image
     */
    protected static final int TAG_RESPONSE = R.id.body;


    public ImageLoader(Context context) {
        mCtx = context.getApplicationContext();
        queue = new ThreadSafeArrayList<>();
        handler = new Handler();
        initCache();
    }

    protected File getCacheDir() {
        return new File(mCtx.getCacheDir().getAbsolutePath() + "/imageLoader");
    }

    protected void initCache() {
        int memoryClass = ((ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Memory class is in megabytes, so this is bytes: a class of 48 gives 48*1024*1024/3 =
        // 16777216 bytes, matching sizeOf, which counts bytes.
        int cacheSize = memoryClass * 1024 * 1024;
        mCache = new ThumbnailCache(cacheSize / 3);
    }

    public void loadImage(ImageView image, String url) {
        image.setTag(TAG_REQUEST, url);
        queue.add(image);
        notifyWorkingThread();
    }

    /**
     * Synchronized on the loader so starting a thread cannot interleave with a worker deciding to
     * stop. A live worker is interrupted to wake it from its wait; a cancelled or absent one is
     * replaced.
     */
    private synchronized void notifyWorkingThread() {
        if (workingThread != null && !workingThread.isCancelled()) {
            workingThread.interrupt();
        } else {
            workingThread = new WorkingThread();
            workingThread.start();
        }
    }

    private WorkingThread workingThread;

    private class WorkingThread extends Thread {
        private boolean cancelled;

        public synchronized boolean isCancelled() {
            return cancelled;
        }

        private synchronized void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            Log.i(TAG, "working thread started");
            while (!isCancelled()) {
                if (queue.isEmpty()) {
                    waitForQueue();
                } else {
                    ImageView image = queue.remove(0);
                    if (image == null) continue;
                    String url = (String) image.getTag(TAG_REQUEST);
                    String hash = (String) image.getTag(TAG_RESPONSE);
                    // A view queued twice for the same URL is loaded once, since its response tag
                    // already equals the MD5 of the requested URL.
                    if (hash != null && StringUtils.md5(url).equals(hash)) {
                        Log.d(TAG, "image already has the image set");
                    } else {
                        Log.v(TAG, "start loading image");
                        loadImage(image, url);
                    }
                }
            }
            Log.i(TAG, "working thread finished");
        }

        private void waitForQueue() {
            try {
                Log.d(TAG, "waiting for queue");
                synchronized (workingThread) {
                    // Waits up to five seconds; an interrupt from notifyWorkingThread ends the
                    // wait early and the loop runs again.
                    wait(5000);
                }
            } catch (InterruptedException ignored) {
                // new request arrived, keep the thread running
                return;
            }
            // Under the lock of notifyWorkingThread, so a request queued meanwhile either is seen
            // here or starts a new thread there.
            synchronized (ImageLoader.this) {
                if (queue.isEmpty()) {
                    // Only an empty queue after a full timeout ends the loop; the next request
                    // then finds a cancelled thread and starts a fresh one.
                    setCancelled(true);
                }
            }
        }

        private void loadImage(final ImageView img, final String url) {
            final String hash = StringUtils.md5(url);
            final Bitmap bm = mCache.get(hash);

            if (bm != null) {
                Log.v(TAG, "image in lru cache");
                setImage(img, bm, hash);
                return;
            }

            if (!getCacheDir().exists())
                getCacheDir().mkdirs();
            final File file = new File(getCacheDir(), hash);
            if (file.exists()) {
                Log.v(TAG, "image from file");
                try {
                    // Decoding the file also puts the bitmap in the memory cache; running out of
                    // memory drops every cached bitmap and leaves the view unchanged.
                    setImage(img, file, hash);
                } catch (OutOfMemoryError e) {
                    // error when big pictures loaded to memory
                    Log.e(TAG, Log.getStackTraceString(e));
                    evictAll();
                }
                return;
            }

            // download on background
            new Thread() {
                @Override
                public void run() {
                    // Each miss gets its own thread, so downloads run in parallel while the worker
                    // moves on. The downloaded bitmap is not cached in memory; a later request
                    // reads the saved file and caches it then.
                    Log.v(TAG, "downloading");
                    Bitmap bm = null;
                    try {
                        bm = download(url, file);
                    } catch (OutOfMemoryError me) {
                        Log.e(TAG, Log.getStackTraceString(me));
                        evictAll();
                        return;
                    }
                    if (bm != null) {
                        // A recycled view that asks for another url meanwhile keeps that one.
                        if (hash.equals(StringUtils.md5((String) img.getTag(TAG_REQUEST))))
                            setImage(img, bm, hash);
                    } else {
                        Log.w(TAG, "bm=null " + url);
                        // A failed or undecodable download would leave a file read next time, so
                        // it is removed and a later request tries the network again.
                        file.delete();
                    }
                }

            }.start();
        }
    }

    protected void saveFile(File file, byte[] body) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(body);
            fileOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                fileOutputStream.close();
            } catch (Exception ex) {
                Log.d(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    private Bitmap download(String address, File file) {
        InputStream is = null;
        OutputStream os = null;
        try {
            // prepare bitmap
            URL url = new URL(address);
            HttpsURLConnection.setFollowRedirects(true);
            HttpsURLConnection con = SSLHttpClient.getSSLHttpsUrlConnection(mCtx, R.raw.dtest_cert, "", url, false, false);
            con.setInstanceFollowRedirects(true);
            con.connect();
            is = new BufferedInputStream(con.getInputStream());

            // prepare file
            try {
                // If the file cannot be opened, os stays null, each write below falls into its
                // empty catch, and the image is still decoded from the memory copy.
                os = new FileOutputStream(file);
            } catch (Exception ignored) {
            }

            // read from inputStream to byteOutputStream and fileOutputStream in the same time
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                try {
                    os.write(buf, 0, len);
                } catch (Exception ignored) {
                }
                // Each chunk goes to both the file and memory, so the bitmap is decoded from the
                // full body without reading the file back.
                bos.write(buf, 0, len);
            }
            bos.flush();
            bos.close();

            // return generated bitmap
            return BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                os.flush();
                os.close();
            } catch (Exception ignored) {
            }
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        // Reached after any exception, such as connection or read failures; the caller treats null
        // as a failed download.
        return null;
    }

    protected void setImage(final ImageView img, final Bitmap bm, final String hash) {
        // The response tag is set at once on the calling thread, before the posted runnable shows
        // the bitmap.
        img.setTag(TAG_RESPONSE, hash);
        Log.v(TAG, "setting image bitmap1");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "setting image bitmap2");
                img.setImageBitmap(bm);
                img.invalidate();
            }
        });
    }

    protected void setImage(ImageView image, File file, String hash) {
        // decodeFile returns null for a missing or unreadable file, and then neither the cache nor
        // the view changes.
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bm != null) {
            mCache.put(hash, bm);
            try {
                setImage(image, bm, hash);
            } catch (Exception ignored) {
            }
        }
    }

    public void evictAll() {
        mCache.evictAll();
    }

    public void deleteAll() {
        Log.w(TAG, "------------------------deleting---------------------------");
        // Removes the imageLoader directory through the library helper, logs its result, then
        // empties the memory cache, so every image is fetched again.
        Log.i(TAG, "delete status - "+ cz.quatano.android.lib.utils.Utils.deleteFile(getCacheDir()));
        evictAll();
    }

    /**
     * Trims the memory cache according to the given memory trim level.
     *
     * @param level trim level as passed to onTrimMemory(int)
     */
    public void onTrimMemory(int level) {
        Log.v(TAG, "onTrimMemory() with level=" + level);
        // MODERATE and higher levels clear the cache; levels from BACKGROUND up to MODERATE halve
        // its byte total, dropping least recently used entries first; lower levels leave it
        // intact.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            Log.v(TAG, "evicting entire thumbnail cache");
            // clean up the cache
            mCache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            Log.v(TAG, "evicting oldest half of thumbnail cache");
            mCache.trimToSize(mCache.size() / 2);
        }
    }

    @TargetApi(12)
    public static class ThumbnailCache extends LruCache<String, Bitmap> {

        public ThumbnailCache(int size) {
            super(size);
        }

        // Measure item size in bytes rather than units which is more practical for a bitmap
        // cache
        @Override
        protected int sizeOf(String key, Bitmap bmp) {
            // Before API 12 getByteCount is missing, and row bytes times height gives the same
            // figure, e.g. a 100x100 ARGB_8888 bitmap is 400*100 = 40000 bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bmp.getByteCount();
            } else {
                return bmp.getRowBytes() * bmp.getHeight();
            }
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                                    Bitmap newValue) {
            Log.i(TAG, "Entry removed");
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    }
}
