/*
 * Wraps a TaskFeedback so that each callback, whatever thread calls it, is posted to the main
 * looper and runs there later, in posting order. Each method returns without waiting for the
 * wrapped callback to run. Results and errors are captured as final values for the posted
 * runnables.
 */
package com.cybeto.sdk.common.task;

import android.os.Handler;
import android.os.Looper;

/** Hands each callback of a worker-thread task to the main thread. */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {

    private final TaskFeedback<T> feedback;
    /**
     * Bound to the main looper when the wrapper is created, so the wrapper can be built on any
     * thread and still delivers on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
        this.feedback = feedback;
    }

    @Override
    public void onStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onCancel();
            }
        });
    }

    @Override
    public void onResults(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onResults(result);
            }
        });
    }

    @Override
    public void onFinish(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onFinish(result);
            }
        });
    }

    @Override
    public void onError(final Exception error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onError(error);
            }
        });
    }
}
