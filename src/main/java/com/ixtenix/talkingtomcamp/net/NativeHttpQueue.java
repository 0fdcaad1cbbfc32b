package com.ixtenix.talkingtomcamp.net;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NativeHttpQueue {

    private static final String TAG = NativeHttpQueue.class.getSimpleName();

    /**
     * Single calls are synchronized by the wrapper; iteration must hold the list lock, as done
     * below.
     */
    private final List<NativeHttpRequest> queue = Collections.synchronizedList(new ArrayList<NativeHttpRequest>());

    public boolean hasNext() {
        return !queue.isEmpty();
    }

    /**
     * The empty check and get hold the list lock together, so a concurrent clear gives null.
     */
    public NativeHttpRequest getFirst() {
        synchronized (queue) {
            return !queue.isEmpty() ? queue.get(0) : null;
        }
    }

    public void clear() {
        //cancel and remove all requests from the queue
        synchronized (queue) {
            // Each request is cancelled before removal while the lock is held, so none is dropped
            // uncancelled. A copy is iterated: cancelling the running request removes it from the queue.
            for (NativeHttpRequest r : new ArrayList<>(queue)) {
                r.cancelRequest();
            }
            queue.clear();
        }
    }

    public void add(NativeHttpRequest request) {
        synchronized (queue) {
            queue.add(request);
        }
    }

    public NativeHttpRequest getRequest(long requestId) {
        synchronized (queue) {
            Iterator<NativeHttpRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                NativeHttpRequest request = iterator.next();


                if (request.getRequestId() == requestId) {
                    return request;
                }
            }
        }

        return null;
    }

    public void removeRequestFromQueue(long requestId) {
        synchronized (queue) {

            Iterator<NativeHttpRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                NativeHttpRequest request = iterator.next();
                if (request.getRequestId() == requestId) {
                    Logger.info(TAG, "NHC remove request from queue: " + request.getRequestId() + ".");

                    iterator.remove();
                    // Ids are unique, so stopping at the first match is enough.
                    break;
                }
            }
        }
    }

    public int getSize() {
        synchronized (queue) {
            return queue.size();
        }
    }
}
