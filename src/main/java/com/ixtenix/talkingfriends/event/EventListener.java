/*
 * Callback that EventBus calls with a fired event's id and data.
 */
package com.ixtenix.talkingfriends.event;

public interface EventListener {
	void onEvent(int eventId, Object data);
}
