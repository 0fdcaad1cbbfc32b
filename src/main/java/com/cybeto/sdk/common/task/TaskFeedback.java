package com.cybeto.sdk.common.task;

/** Progress of an asynchronous task: onStart, then onResults any number of times, then one of onFinish, onCancel or onError. */
public interface TaskFeedback<T> {
    void onStart();

    void onCancel();

    void onResults(T result);

    void onFinish(T result);

    /**
     * Ends the task; neither onFinish nor onCancel follows it.
     */
    void onError(Exception error);
}
