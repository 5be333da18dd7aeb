/*
 * Queues download requests and runs them on a bounded number of worker threads. Each worker
 * executes the HTTP request with retries and streams the body into the request's output stream.
 * Each addition to the queue starts a redistribution thread if none is running; that thread moves
 * items from the queue into workers whenever a slot is free and ends when the queue is empty.
 * Listener callbacks are posted to the main thread. Broadcasts announce when the queue starts and
 * when the last worker ends. The time each request finishes is stored per id in SharedPreferences,
 * and requests repeated within a minimum interval are refused.
 */
package cz.quatano.android.lib.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cz.quatano.android.lib.R;
import cz.quatano.android.lib.ssl.SSLHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.EofSensorInputStream;

public class Downloader {

    /**
     * Milliseconds that must pass after a request id finishes before download accepts it again.
     */
    private static final long DEFAULT_MIN_TIME_BETWEEN_SAME_REQUESTS = 5000;

    public static int TIMEOUT_CONNECTION = 5000;
    public static int TIMEOUT_SOCKET = 60000;

    /**
     * Copied by the one-argument constructor, including the first getInstance call, so
     * setMaxThreads affects only Downloaders built afterwards.
     */
    private static int MAX_DOWNLOAD_THREADS = 1;

    public final static int STATUS_STARTED = 0;
    public final static int STATUS_FINISHED = 1;

    public final static String EXTRA_STATUS = "status";

    private static final String PREF_FILE = "cz.quatano.android.lib.downloader.history";

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread
     * performs the download.
     */
    private Handler mHandler;

    /**
     * True from the moment a RedistributeThread is started until the queue is found empty or
     * downloads are cancelled.
     */
    private boolean redistributing = false;

    private Context mAppCtx;

    /**
     * queue holds items waiting for a slot and downloadTasks holds running workers; both are
     * changed only inside methods synchronized on this instance.
     */
    private List<DownloadItem> queue;
    private List<DownloadTask> downloadTasks;

    private SharedPreferences sharedPref;

    /**
     * Static and shared by all instances, and reset to the default each time a Downloader is
     * constructed.
     */
    private static long minTimeBetweenReq;
    private static Downloader instance;
    private HttpClient mHttpClient;

    private static final String TAG = "Downloader";

    private int maxDownloadThreads;

    public Downloader(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        maxDownloadThreads = MAX_DOWNLOAD_THREADS;
        init(context);
    }

    public Downloader(Context context, int maxDownloadThreads) {
        mHandler = new Handler(Looper.getMainLooper());
        this.maxDownloadThreads = maxDownloadThreads;
        init(context);
    }

    private void init(Context context) {

        // Only the application context is kept; broadcasts, the service and preferences all go
        // through it.
        mAppCtx = context.getApplicationContext();

        queue = new ArrayList<>();
        downloadTasks = new ArrayList<>();

        sharedPref = mAppCtx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        minTimeBetweenReq = DEFAULT_MIN_TIME_BETWEEN_SAME_REQUESTS;

        // If building the client throws, the trace is printed and mHttpClient stays null; each
        // attempt then fails inside the retry loop and the request ends with DOWNLOAD_ERROR.
        try {
            mHttpClient = SSLHttpClient.getSSLHttpClient(
                    context,
                    R.raw.dtest_cert,
                    "",
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first context passed creates the shared instance; later calls return it and ignore their
     * argument.
     */
    public static Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader(context);
        }

        return instance;
    }

    /**
     * Starts a redistributor only when none is running. notifyAll wakes one that may be waiting
     * for a slot so it rechecks its condition.
     */
    private synchronized void notifyDataAdded() {
        if (!isRedistributing()) {
            setRedistributing(true);
            new Thread(new RedistributeThread()).start();
        }
        notifyAll();
    }

    private synchronized void push(DownloadItem item) {
        queue.add(item);
    }

    /**
     * The flag is cleared under the same lock as notifyDataAdded, so an item pushed right after
     * the queue empties starts a new RedistributeThread instead of being left behind.
     */
    private synchronized DownloadItem pop() {
        if (queue.size() > 0) {
            return queue.remove(0);
        } else {
            setRedistributing(false);
            return null;
        }
    }

    /**
     * Running workers get their flag set and thread interrupted, and they still post
     * onDownloadFinished with a result. Queued items are dropped without any callback, and
     * notifyAll releases a redistributor waiting for a slot.
     */
    public void cancelDownloads() {
        synchronized (this) {
            for (DownloadTask t : downloadTasks) {
                t.cancel();
            }
            queue.clear();
            setRedistributing(false);
            notifyAll();
        }
    }

    public boolean isRunning() {
        return isRedistributing() || (downloadTasks.size() > 0);
    }

    /**
     * The public forced variant skips both the history interval and the duplicate check.
     */
    public boolean downloadForced(DownloadRequest request, DownloadListener listener) {
        return downloadForced(request, listener, false);
    }

    public boolean download(DownloadRequest request, DownloadListener listener) {
        return download(request, listener, true);
    }

    /**
     * Zaradi pozadavek do fronty ke stazeni; pri kontrole duplicit je odmitnut, pokud se uz stahuje nebo ceka ve
     * fronte
     */
    private synchronized boolean downloadForced(DownloadRequest request, DownloadListener listener, boolean checkDuplicates) {
        DownloadItem item = new DownloadItem(request, listener);
        if (checkDuplicates) {
            if (isRequestDownloading(request)) {
                return false;
            }
        }

        // Queued before the redistributor is notified, so a thread started by notifyDataAdded
        // finds the item.
        push(item);

        notifyDataAdded();

        return true;
    }

    /**
     * Pozadavek je odmitnut, pokud byl stejny pozadavek stazen pred mene nez min. casovym rozdilem mezi stejnymi
     * pozadavky o data
     */
    public synchronized boolean download(DownloadRequest request, DownloadListener listener, boolean checkDuplicates) {
        // The history check runs first; a request refused here is never compared against running
        // or queued items.
        if (!canBeDownloaded(request)) {
            return false;
        }
        return downloadForced(request, listener, checkDuplicates);
    }

    /**
     * Kontroluje, jestli je dany pozadavek o data nalezen v seznamu startovanych pozadavku nebo je ve fronte ke
     * spusteni
     */
    public boolean isRequestDownloading(DownloadRequest request) {
        // Both DownloadItem and DownloadTask compare only their requests through
        // DownloadRequest.equals, so a probe with a null listener matches any queued or running
        // item with an equal request.
        DownloadItem item = new DownloadItem(request, null);
        return (queue.contains(item) || downloadTasks.contains(new DownloadTask(item)));
    }

    /**
     * Waits at most 10 s per round and is woken early by notifyAll from removeTaskFromList,
     * cancelDownloads and notifyDataAdded. Interrupts are ignored, and it always returns true, so
     * only a null pop ends the redistributor's loop.
     */
    private boolean waitForAvailableThread() {
        while (downloadTasks.size() >= maxDownloadThreads) {
            try {
                synchronized (this) {
                    wait(10 * 1000);
                }
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    private synchronized void removeTaskFromList(DownloadTask task) {
        downloadTasks.remove(task);
        notifyAll();
        // When the last running worker is removed, FINISHED is broadcast, even if more items are
        // still queued.
        if (downloadTasks.isEmpty()) {
            notifyDownloadsFinished();
        }
    }

    /**
     * Receivers must register for this package-prefixed action to get the STARTED and FINISHED
     * broadcasts in the status extra.
     */
    public String getActionDownloadStatus() {
        return mAppCtx.getPackageName() + ".downloader.STATUS_CHANGED";
    }

    private void notifyDownloadsFinished() {
        mAppCtx.sendBroadcast(new Intent(getActionDownloadStatus()).putExtra(EXTRA_STATUS, STATUS_FINISHED));
        Log.d(TAG, getActionDownloadStatus() + " :" + STATUS_FINISHED);
    }

    private void notifyDownloadsStarted() {
        mAppCtx.sendBroadcast(new Intent(getActionDownloadStatus()).putExtra(EXTRA_STATUS, STATUS_STARTED));
        Log.d(TAG, getActionDownloadStatus() + " :" + STATUS_STARTED);
    }

    private synchronized void addTaskToList(DownloadTask task) {
        downloadTasks.add(task);
    }

    private boolean isRedistributing() {
        return redistributing;
    }

    private void setRedistributing(boolean redistributing) {
        // DummyService is started and stopped in step with the flag, once on each change request.
        Intent i = new Intent(mAppCtx, DummyService.class);
        if (redistributing) {
            mAppCtx.startService(i);
        } else {
            mAppCtx.stopService(i);
        }
        this.redistributing = redistributing;
    }

    /**
     * Nastavuje minimalni zpozdeni mezi dvema po sobe nasledujicimi stejnymi pozadavky o data
     */
    public static void setMinTimeBetweenSameRequests(long time) {
        // A later Downloader construction overwrites this with the default again.
        minTimeBetweenReq = time;
    }

    /**
     * Nastavuje max. pocet vlaken pro stahovani
     */
    public static void setMaxThreads(int maxThreads) {
        MAX_DOWNLOAD_THREADS = maxThreads;
    }

    /**
     * Broadcasts STARTED, then repeatedly waits for a free slot, takes the oldest item and starts
     * a worker for it until the queue is empty.
     */
    private class RedistributeThread implements Runnable {

        @Override
        public void run() {
            notifyDownloadsStarted();
            while (waitForAvailableThread()) {
                DownloadItem item = pop();
                if (item == null) {
                    break;
                }
                // execute starts the thread and returns the same task, which is then recorded as
                // running.
                addTaskToList(new DownloadTask(item).execute());
            }
            setRedistributing(false);
        }
    }

    private void addToHistory(DownloadItem item) {
        String id = item.getRequest().getId();
        // Stores the finish time under the request id; commit writes synchronously.
        sharedPref.edit().putLong(id, System.currentTimeMillis()).commit();
    }

    private boolean canBeDownloaded(DownloadRequest request) {
        String id = request.getId();
        // An unknown id reads 0 and passes. With the 5000 ms default and a stored time of 1000, a
        // request at 5500 gives 4500 and is refused, and one at 6001 gives 5001 and passes.
        return (System.currentTimeMillis() - sharedPref.getLong(id, 0)) > minTimeBetweenReq;
    }

    /**
     * Smaze historii stazenych pozadavku z pameti. Pozadavky s konkretnim ID tak budou schopny znovu projit kontrolou
     * {@link #canBeDownloaded}
     */
    public void clearRequesHistory() {
        sharedPref.edit().clear().commit();
    }

    /**
     * A worker thread that posts the start callback, downloads in its own thread and posts the
     * result; equality by item lets isRequestDownloading find running requests.
     */
    private class DownloadTask extends Thread {

        /**
         * Set when the download begins so cancel can interrupt a blocking connect or read.
         */
        private Thread thread;
        private DownloadItem item;
        private boolean cancelled = false;

        public DownloadTask(DownloadItem item) {
            this.item = item;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadTask) {
                return ((DownloadTask) o).item.equals(this.item);
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            // Both callbacks are posted, so onDownloadStarted may run on the main thread after the
            // download has already begun.
            preExecute();
            postExecute(doInBackground());
            super.run();
        }

        public DownloadTask execute() {
            start();
            return this;
        }

        public void cancel() {
            cancelled = true;
            // Before run stores its thread there is nothing to interrupt; the flag stops it.
            if (thread != null) {
                thread.interrupt();
            }
        }

        private void publishProgress(final int progress, final HttpResponse httpResponse) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener gets a new DownloadResult whose progress is the percentage
                    // computed in doInBackground.
                    onProgressUpdate(progress, httpResponse);
                }
            });
        }

        private void preExecute() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreExecute();
                }
            });
        }

        private void postExecute(final DownloadResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        protected void onPreExecute() {
            item.getListener().onDownloadStarted(item.getRequest(), mAppCtx);
        }

        protected DownloadResult doInBackground() {
            // Cancel interrupts this thread from now on; before this point it relies on the flag
            // alone.
            thread = Thread.currentThread();

            DownloadRequest request = item.getRequest();
            OutputStream os = request.getOs();

            Log.d(TAG, request.getHttpRequest().getURI().toString());
            Header[] headers = request.getHttpRequest().getAllHeaders();
            for (Header h: headers) {
                Log.d(TAG, h.toString());
            }

            InputStream is = null;
            HttpResponse httpResponse = null;
            // Only a 2xx status leaves the loop with a stream. Any other status uses up an attempt
            // without an exception, and an exception on the last attempt returns DOWNLOAD_ERROR at
            // once.
            for (int i = 0; i < request.getRetries(); i++) {
                if (cancelled) {
                    break;
                }
                try {
                    httpResponse = mHttpClient.execute(request.getHttpRequest());
                    int status = httpResponse.getStatusLine().getStatusCode();
                    Log.d(TAG, "status code: " + status);
                    if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES) {
                        is = httpResponse.getEntity().getContent();
                        break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                    Log.d(TAG, "retry " + i);
                    if ((i + 1) == request.getRetries()) {
                        return new DownloadResult(request, DownloadResult.DOWNLOAD_ERROR, httpResponse);
                    }
                }
            }
            // No successful response after all attempts, a cancel before the first attempt, or a
            // retry count of zero or less all end here as an error.
            if (is == null) {
                return new DownloadResult(request, DownloadResult.DOWNLOAD_ERROR, httpResponse);
            }

            if (httpResponse.getEntity() != null) {
                // A length of zero or less, such as unknown length, skips progress while reading.
                // Multiplying before dividing keeps small steps: 1024 of 2048 bytes gives 1024 *
                // 100 / 2048 = 50.
                long length = httpResponse.getEntity().getContentLength();
                long total = 0;
                int count;
                byte data[] = new byte[1024];
                try {
                    // The cancel flag is checked before each 1024-byte read, so a cancel stops the
                    // copy after the current block at most.
                    while (!cancelled && (count = is.read(data)) != -1) {
                        total += count;
                        os.write(data, 0, count);
                        if (length > 0) {
                            publishProgress((int) (total * 100 / length), httpResponse);
                        }
                    }
                    if (cancelled) {
                        return new DownloadResult(request, DownloadResult.DOWNLOAD_CANCELLED, httpResponse);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // For an in-memory target the partial data is discarded and the request gets a
                    // new empty stream; other stream types are left as they are.
                    if (os instanceof ByteArrayOutputStream) {
                        ((ByteArrayOutputStream) os).reset();
                        os = new ByteArrayOutputStream();
                        request.setOs(os);
                        System.gc();
                    }
                    return new DownloadResult(request, DownloadResult.DOWNLOAD_ERROR, httpResponse);
                } finally {
                    // Runs on success, cancel and error alike. The stream is flushed only when not
                    // cancelled but always closed, and an input stream of another type fails the
                    // cast and only prints a trace.
                    try {
                        if (!cancelled) {
                            os.flush();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                    try {
                        ((EofSensorInputStream) is).abortConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // At the end of every download 100% is published, because the counted total does not always
            // reach the content length; listeners should save their progress in onProgressUpdate.
            publishProgress(100, httpResponse);
            // A download whose response has no entity also ends here as finished.
            return new DownloadResult(request, DownloadResult.DOWNLOAD_FINISHED, httpResponse);
        }

        protected void onProgressUpdate(int progress, HttpResponse httpResponse) {
            // Runs on the main thread; the listener sees the request together with the response of
            // the attempt that succeeded.
            item.getListener().onProgressUpdate(new DownloadResult(item.getRequest(), progress, httpResponse), mAppCtx);
        }

        protected void onPostExecute(DownloadResult result) {
            // The listener is told first, then the slot is freed and FINISHED may be broadcast.
            // History is then recorded for errors and cancellations too, so the same id is
            // throttled afterwards either way.
            item.getListener().onDownloadFinished(result, mAppCtx);
            removeTaskFromList(this);
            addToHistory(item);
        }
    }

    /**
     * Pairs a request with its listener; equality looks only at the request.
     */
    private class DownloadItem {
        private DownloadRequest request;

        private DownloadListener listener;

        public DownloadItem(DownloadRequest request, DownloadListener listener) {
            this.request = request;
            this.listener = listener;
        }

        public DownloadListener getListener() {
            return listener;
        }

        public DownloadRequest getRequest() {
            return request;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                return ((DownloadItem) o).request.equals(this.request);
            } else {
                return false;
            }
        }
    }

}
