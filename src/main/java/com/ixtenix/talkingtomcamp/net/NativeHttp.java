package com.ixtenix.talkingtomcamp.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOption;
import com.ixtenix.talkingtomcamp.net.http.OkHttpClientImpl;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpClient;

import java.util.concurrent.atomic.AtomicInteger;

public class NativeHttp {
    private static final int NATIVE_HTTP_CLIENT_HEADERS_MAX = 10;
    private static final String TAG = NativeHttp.class.getSimpleName();
    /**
     * Process-wide singleton; the first caller's context is kept for the whole lifetime.
     */
    private static NativeHttp mInstance;
    private AtomicInteger mSequenceGenerator = new AtomicInteger();
    private NativeHttpClientOptions mGlobalHttpOptions = new NativeHttpClientOptions();
    private NativeHttpQueue mNativeQueue = new NativeHttpQueue();
    private HttpClient mHttpClient;
    private Handler mHandler;
    private boolean requestInProgress;
    private HandlerThread mNetworkThread;
    private Context context;

    private NativeHttp(Context context) {
        this.context = context;
        mHttpClient = new OkHttpClientImpl();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized NativeHttp getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NativeHttp(context);
        }
        return mInstance;
    }

    /**
     * creates a new thread that polls the queue for new requests
     */
    private void createQueueThread() {
        Logger.info(TAG, "TTFB createQueueThread");
        // The thread owns its own Looper; mHandler is built on it when the thread starts.
        mNetworkThread = new HandlerThread(TAG);
    }

    /**
     * starts the queue polling
     */
    private void startQueueThreadLoop() {
        //starting the queue thread
        Logger.info(TAG, "TTFB startQueueThreadLoop");
        mNetworkThread.start();
        // getLooper() waits for the thread's Looper, so mHandler is set before init() returns.
        mHandler = new Handler(mNetworkThread.getLooper());
        // Polling starts after one delay and reschedules itself from runRequest.
        mHandler.postDelayed(runRequest, getDelay());
    }

    /**
     * stops the polling thread and drops the reference to it
     */
    private void stopQueueThreadLoop() {
        // Quitting the Looper drops the pending runRequest, so a later init() leaves one polling thread.
        if (mNetworkThread != null) mNetworkThread.quit();
        mNetworkThread = null;
    }

    /**
     * runnable that is executed in given intervals to process the queued requests
     */
    private Runnable runRequest = new Runnable() {

        @Override
        public void run() {
            Logger.info(TAG, "TTFB run runRequest loop");
            processNextRequest();
            // Re-posted unconditionally, so polling continues every getDelay() milliseconds for
            // the life of the looper.
            mHandler.postDelayed(runRequest, getDelay());
        }
    };

    /**
     * timeout between executions of processNextRequest method
     */
    private int getDelay() {
        int sleep = getGlobalOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_THREAD_SLEEP.getNumVal());
        //default
        if (sleep == NativeHttpClientOptions.NATIVE_HTTP_CLIENT_OPTION_UNDEFINED) {
            // 50 ms between polls when no thread-sleep option is set.
            sleep = 50;
        }
        return sleep;
    }

    /**
     * processes next request if the requestInProgress variable has a value of false
     */
    private void processNextRequest() {
        //only proceed when no requests are executed
        if (!requestInProgress) {
            //processing next request in queue
            if (mNativeQueue.hasNext()) {
                // Only one request runs at a time; the flag is cleared in requestFinished via the
                // listener.
                requestInProgress = true;
                // The request stays in the queue while running and is removed by id when it
                // finishes.
                NativeHttpRequest request = mNativeQueue.getFirst();
                // A cleanup between hasNext and getFirst leaves nothing to run.
                if (request == null) {
                    requestInProgress = false;
                    return;
                }
                request.setListener(new NativeHttpRequest.NativeHttpResponseListener() {

                    @Override
                    public void onFinished(long requestId) {
                        requestFinished(requestId);
                    }
                });
                request.start();
            }
        }
    }

    /**
     * logic to be executed when a request is finishing
     */
    private void requestFinished(long requestId) {
        //removing finished request from the queue
        mNativeQueue.removeRequestFromQueue(requestId);
        requestInProgress = false;
    }

    public int requestSubmit(NativeHttpClientRequest nativeHttpClientRequest) {
        //Add request to the queue
        NativeHttpRequest request = new NativeHttpRequest(getNextRequestId(), mHandler, mHttpClient, nativeHttpClientRequest, mGlobalHttpOptions);
        mNativeQueue.add(request);
        // Ids start at 1 and increase by one per submit.
        return request.getRequestId();
    }

    public int requestCancel(long requestId) {
        Logger.info(TAG, "Request " + requestId + " cancel request!");

        // -1 when the id is not queued; otherwise the request's own cancel result.
        int result = -1;

        NativeHttpRequest request = mNativeQueue.getRequest(requestId);

        if (request == null) {
            Logger.error("Request " + requestId + " not found!");
        } else {
            result = request.cancelRequest();
        }

        return result;
    }

    /**
     * Always returns 0. Calling it again creates and starts another polling thread.
     */
    public int init() {
        //resetting the options
        mGlobalHttpOptions = new NativeHttpClientOptions();
        // create the polling thread
        createQueueThread();
        // start the polling thread
        startQueueThreadLoop();
        return 0;
    }

    public void cleanup() {
        // clear the queue
        mNativeQueue.clear();
        // reset options
        mGlobalHttpOptions = new NativeHttpClientOptions();
        // stop the polling thread
        stopQueueThreadLoop();
    }

    private int getNextRequestId() {
        return mSequenceGenerator.incrementAndGet();
    }

    public int setGlobalOption(int opt, int value) {
        return mGlobalHttpOptions.setHttpOption(opt, value);
    }

    public int getGlobalOption(int opt) {
        return mGlobalHttpOptions.getHttpOption(opt);
    }

    public int getQueueSize() {
        return mNativeQueue.getSize();
    }

}
