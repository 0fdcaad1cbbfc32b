// Stand-in for the analytics ("BigQuery") event tracker backend: logs each event and keeps it in memory; sends nothing.
package com.ixtenix.funnetworks.tracker;

import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventTracker implements O7EventLogger {
    private static final String TAG = EventTracker.class.getSimpleName();
    private static final EventTracker instance = new EventTracker();

    /** One tracked event; playerId is null for an anonymized event. */
    public static class Event {
        public final String eventId, groupId, playerId;
        public final String[] keyValues;

        Event(String eventId, String groupId, String playerId, String[] keyValues) {
            this.eventId = eventId;
            this.groupId = groupId;
            this.playerId = playerId;
            this.keyValues = keyValues;
        }
    }

    private final List<Event> events = new ArrayList<>();
    private String playerId;

    public static EventTracker getInstance() {
        return instance;
    }

    /** The ad library's view of the tracker: this one. */
    @Override
    public Object getBQTracker() {
        return this;
    }

    public synchronized void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public synchronized void addEvent(String eventId, String groupId, String[] keyValues, boolean anonymize) {
        Logger.info(TAG, "event " + eventId + "/" + groupId + " pid=" + playerId + " " + Arrays.toString(keyValues));
        events.add(new Event(eventId, groupId, anonymize ? null : playerId, keyValues));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
