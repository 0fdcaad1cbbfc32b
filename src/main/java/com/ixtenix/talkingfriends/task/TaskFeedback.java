package com.ixtenix.talkingfriends.task;

/**
 * Feedback of an asynchronous task: onStart, then one of onCancel, onFinish or onError.
 */
public interface TaskFeedback<T> {
	void onStart();

	void onCancel();

	void onFinish(T result);

	/**
	 * Ends the task; no onFinish follows.
	 */
	void onError(Exception exception);
}
