package com.ixtenix.promo.news.creative.image;

import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one creative file (image or video) into the cache directory on a background thread, or
 * takes the cached file. onStart is called at once; the outcome arrives on the main thread.
 */
public class PromoCreativeImageHandler {
    private static final String TAG = "PromoCreativeImageHandler";

    /** The cached file of a creative. */
    public static class Cache {
        private final File file;

        Cache(File file) {
            this.file = file;
        }

        public String getFilePath() {
            return file.getPath();
        }
    }

    private final String url;
    private final File file;
    /**
     * Every caller that joins one download; all of them get the same outcome.
     */
    private final List<TaskFeedback<byte[]>> waiting = new ArrayList<>();
    private boolean running;
    private boolean done;
    private byte[] data;

    public PromoCreativeImageHandler(String url, String cacheDirPath) {
        this.url = url;
        // The name is the URL's hash in hex, e.g. a hash of -1 gives "ffffffff".
        this.file = new File(cacheDirPath, Integer.toHexString(url.hashCode()));
    }

    /** A running download is joined; a cached file is used unless forceUpdate. */
    public void prepareAsync(TaskFeedback<byte[]> feedback, final boolean forceUpdate) {
        boolean start;
        synchronized (this) {
            waiting.add(feedback);
            start = !running;
            running = true;
        }
        // Called on the caller's thread, before any outcome.
        feedback.onStart();
        if (start) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(forceUpdate);
                }
            }, TAG).start();
        }
    }

    private void load(boolean forceUpdate) {
        Exception error = null;
        byte[] result = null;
        try {
            if (forceUpdate || !file.isFile()) {
                download();
            }
            result = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            Log.w(TAG, "Cannot load " + url, e);
            error = e;
        }
        final Exception finalError = error;
        final byte[] finalResult = result;
        // State changes and callbacks both happen on the main thread, so callbacks see the new
        // data.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<TaskFeedback<byte[]>> feedbacks;
                synchronized (PromoCreativeImageHandler.this) {
                    running = false;
                    done = true;
                    // A failed attempt sets data to null, so a handler that was ready stops being
                    // ready.
                    data = finalResult;
                    // Copied and cleared under the lock, so a prepareAsync during the callbacks
                    // starts a new attempt.
                    feedbacks = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (TaskFeedback<byte[]> feedback : feedbacks) {
                    if (finalError != null) {
                        feedback.onError(finalError);
                    } else {
                        feedback.onFinish(finalResult);
                    }
                }
            }
        });
    }

    /**
     * Written to a temporary file first, so a broken download leaves no cache entry. A file on the
     * production backend comes from the backend in use.
     */
    private void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(FunNetworks.replaceApps2Maybe(url, null)).openConnection();
        try {
            // Any status outside 200–299 is an error, e.g. 304 or 404.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The cache file appears only after the whole body is written.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot store " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    public synchronized byte[] getImageData() {
        return data;
    }

    /** Null until the file is in the cache. */
    public Cache getCache() {
        // A new Cache object on each call.
        return file.isFile() ? new Cache(file) : null;
    }

    /** The last attempt ended, with or without the data. */
    public synchronized boolean isDone() {
        // False while a later attempt runs, even if an earlier one ended.
        return done && !running;
    }

    public synchronized boolean isReady() {
        return data != null;
    }
}
