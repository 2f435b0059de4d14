/*
 * Loads bitmaps for ImageViews on a single low-priority worker thread and caches them by URL
 * string. loadPhoto runs on the caller's thread: it records each view's latest URL in mRequests,
 * then either shows a cached bitmap at once or shows the default resource and queues the view. The
 * worker takes views through nextView, which blocks while the loader is paused or the queue is
 * empty. It downloads outside the lock, then posts the result to the main looper. The instance
 * monitor guards every shared map and flag; nothing is fetched until resume is called, and destroy
 * ends the worker.
 */
package com.dordavex.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads icons from their URLs on one background thread and caches them by URL. A view shows the
 * default icon until its own icon arrives; a recycled view given another URL keeps the newer one.
 * The loader starts paused.
 */
public class IconLoader {
    private final int mDefaultIconResId;
    private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();
    /**
     * Weak keys let discarded views be collected; the value is the URL the view last asked for, or
     * null for no icon.
     */
    private final Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();
    /**
     * Each waiting view appears at most once, since loadPhoto removes it before adding it.
     */
    private final LinkedList<ImageView> mQueue = new LinkedList<ImageView>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Thread mThread;
    private boolean mPaused = true;
    private boolean mDestroyed = false;

    public IconLoader(int defaultIconResId) {
        mDefaultIconResId = defaultIconResId;
        mThread = new Thread() {
            public void run() {
                ImageView view;
                while ((view = nextView()) != null) {
                    fetch(view);
                }
            }
        };
        mThread.setPriority(Thread.MIN_PRIORITY);
        mThread.start();
    }

    public synchronized void loadPhoto(ImageView view, URL url) {
        String key = url == null ? null : url.toString();
        // Recorded even for a null URL, so an older fetch for this view no longer matches and
        // cannot replace the default icon.
        mRequests.put(view, key);
        Bitmap bitmap = key == null ? null : mCache.get(key);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        view.setImageResource(mDefaultIconResId);
        if (key != null) {
            // Remove then add moves a re-requested view to the tail instead of queuing it twice;
            // the worker reads whatever URL mRequests holds when it gets there.
            mQueue.remove(view);
            mQueue.add(view);
            notifyAll();
        }
    }

    /**
     * Only stops the worker from taking the next view; a fetch already under way still finishes
     * and posts.
     */
    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        notifyAll();
    }

    public synchronized void destroy() {
        mDestroyed = true;
        mQueue.clear();
        mCache.clear();
        notifyAll();
        // The interrupt breaks a wait in nextView, which then returns null and ends the worker.
        mThread.interrupt();
    }

    private synchronized ImageView nextView() {
        try {
            // The loop rechecks the condition after every wakeup, so a spurious wakeup or a notify
            // for another change waits again.
            while (!mDestroyed && (mPaused || mQueue.isEmpty())) {
                wait();
            }
        }
        catch (InterruptedException e) {
            return null;
        }
        // A null result ends the while loop in run.
        return mDestroyed ? null : mQueue.removeFirst();
    }

    private void fetch(final ImageView view) {
        final String key;
        Bitmap bitmap;
        synchronized (this) {
            // Reads the view's current URL, not the one it had when queued; if a request for the
            // same URL has already been cached, nothing is downloaded.
            key = mRequests.get(view);
            bitmap = key == null ? null : mCache.get(key);
        }
        if (key == null) {
            return;
        }
        if (bitmap == null) {
            try {
                // Network I/O runs outside the lock, so loadPhoto, pause and the posted runnables
                // never wait on a download.
                InputStream in = new URL(key).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                finally {
                    in.close();
                }
            }
            catch (Exception e) {
                Log.d("failed to fetch icon <" + key + ">: " + e);
            }
        }
        // Both a failed download, including a malformed URL, and data that decodeStream cannot
        // decode leave bitmap null; the view keeps the default icon and nothing is cached, so a
        // later request tries again.
        if (bitmap == null) {
            return;
        }
        final Bitmap icon = bitmap;
        synchronized (this) {
            // After destroy, the cleared cache is not refilled and nothing is posted.
            if (mDestroyed) {
                return;
            }
            mCache.put(key, icon);
        }
        mHandler.post(new Runnable() {
            public void run() {
                synchronized (IconLoader.this) {
                    // On the main thread, the bitmap is set only if the view still wants this key;
                    // a view rebound to another URL meanwhile keeps its newer request.
                    if (key.equals(mRequests.get(view))) {
                        view.setImageBitmap(icon);
                    }
                }
            }
        });
    }
}
