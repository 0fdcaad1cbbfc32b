/*
 * Immutable holder of an activity result's request code and intent, set once in the constructor
 * and read through the two getters.
 */
package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * An activity result handed on through the EventBus.
 */
public class ActivityResult {
	private final int requestCode;
	private final Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.data = data;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public Intent getData() {
		return data;
	}
}
