package com.ixtenix.talkingfriends.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events by id, synchronously and in the order the listeners were added.
 * A listener added twice for the same id is kept once.
 */
public class EventBus {
	private static final EventBus instance = new EventBus();

	private final Map<Integer, CopyOnWriteArrayList<EventListener>> listeners = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<EventListener>>();

	public static EventBus getInstance() {
		return instance;
	}

	public void addListener(int eventId, EventListener listener) {
		CopyOnWriteArrayList<EventListener> list = listeners.get(eventId);
		if (list == null) {
			// putIfAbsent then a re-read keeps a single list per id when two threads add the first
			// listener at once.
			listeners.putIfAbsent(eventId, new CopyOnWriteArrayList<EventListener>());
			list = listeners.get(eventId);
		}
		list.addIfAbsent(listener);
	}

	public void fireEvent(int eventId) {
		fireEvent(eventId, null);
	}

	public void fireEvent(int eventId, Object data) {
		CopyOnWriteArrayList<EventListener> list = listeners.get(eventId);
		// An id nobody listens to is dropped.
		if (list == null) {
			return;
		}
		// Iterates a snapshot, so listeners added or removed during delivery don't change this
		// round. An exception from one listener stops the rest.
		for (EventListener listener : list) {
			listener.onEvent(eventId, data);
		}
	}
}
