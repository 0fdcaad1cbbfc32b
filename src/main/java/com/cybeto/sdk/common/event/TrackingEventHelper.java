/*
 * Builds tracking events and queues them for a sender that takes batches. Setters store identity,
 * the group filter, the enable flag, and the batch size and interval that the sender reads back.
 * Each add* method maps its arguments into the positional slots of the private full add. That add
 * drops filtered events, gathers device and app data, stamps a rising sequence number and appends
 * the event to the queue. The sender removes events with takeEvents and returns unsent ones with
 * putBack. The queue methods and the full add synchronize on this helper, so adding and taking
 * from different threads do not interleave.
 */
package com.cybeto.sdk.common.event;

import android.content.Context;
import android.os.Build;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration.EventsGroup;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds tracking events and queues them until the worker sends them in batches. Events of
 * groups that the configuration does not activate, and all events while events are disabled,
 * are dropped.
 */
public class TrackingEventHelper {

    /**
     * Role of the running app, derived only from whether a publisherId has been set.
     */
    public enum AppType {
        PUBLISHER, ADVERTISER
    }

    /**
     * Each event type belongs to one group; the group's toString() is matched against the active
     * groups and sent as "group", and the constant's name is sent as "type".
     */
    public enum EventType {
        CLIENT_GMS_FAILED(EventsGroup.GMS),
        ADVERTISER_REWARD_EARN(EventsGroup.REWARD),
        ADVERTISER_REWARD_EARN_FAIL(EventsGroup.REWARD),
        ADVERTISER_APP_SESSION(EventsGroup.ADVERTISER),
        PUBLISHER_CLICK_URL_FAIL(EventsGroup.PUBLISHER),
        PUBLISHER_REWARD_CLAIMED(EventsGroup.REWARD),
        PUBLISHER_REWARD_CLAIMED_FAIL(EventsGroup.REWARD),
        PUBLISHER_SERVICE_FAIL(EventsGroup.PUBLISHER),
        PUBLISHER_SERVICE_CREATE_FAIL(EventsGroup.PUBLISHER),
        PUBLISHER_IMPRESSION(EventsGroup.PUBLISHER),
        PUBLISHER_GW_BUTTON_IMPRESSION(EventsGroup.PUBLISHER),
        PUBLISHER_GW_IMPRESSION(EventsGroup.PUBLISHER),
        PUBLISHER_GW_CLOSE_IMPRESSION(EventsGroup.PUBLISHER),
        PUBLISHER_APP_IMPRESSION(EventsGroup.PUBLISHER),
        PUBLISHER_GW_OPEN(EventsGroup.PUBLISHER),
        PUBLISHER_GW_OPEN_FROM_HTML(EventsGroup.PUBLISHER),
        PUBLISHER_APP_SESSION(EventsGroup.PUBLISHER),
        PUBLISHER_ADVERTISER_APP_SESSION(EventsGroup.PUBLISHER),
        PUBLISHER_BANNER_NOTIFICATION(EventsGroup.PUBLISHER),
        VIDEO_START(EventsGroup.VIDEO),
        VIDEO_WATCHED(EventsGroup.VIDEO),
        VIDEO_FAILED(EventsGroup.VIDEO),
        VIDEO_MUTE(EventsGroup.VIDEO),
        VIDEO_FULLSCREEN(EventsGroup.VIDEO),
        VIDEO_REPLAY(EventsGroup.VIDEO),
        VIDEO_CLOSED(EventsGroup.VIDEO),
        VIDEO_PAUSED(EventsGroup.VIDEO),
        VIDEO_AD_UNIT_LOAD_REQUEST(EventsGroup.VIDEO),
        VIDEO_AD_UNIT_VIEW_COMPLETED(EventsGroup.VIDEO),
        VIDEO_AD_UNIT_PART_VIEW_COMPLETED(EventsGroup.VIDEO);

        final EventsGroup group;

        EventType(EventsGroup group) {
            this.group = group;
        }
    }

    private final Context context;
    /**
     * Oldest event first; it is accessed only inside methods synchronized on this helper.
     */
    private final List<TrackingEvent> queue = new ArrayList<TrackingEvent>();
    private String publisherId;
    private String advertiserId;
    /**
     * An empty set means no filter, so every group is kept.
     */
    private Set<String> activeGroupIds = new HashSet<String>();
    private boolean eventsEnabled = true;
    /**
     * The interval and the batch size are only stored and returned here, for the sending code to
     * use.
     */
    private int eventsIntervalSeconds = 60;
    private String reportingId = "";
    private int eventsBatchSize = 20;
    private String advertisingId = "";
    /**
     * Starts at 0, so the first queued event gets 1; dropped events do not consume a number, so
     * the queued numbers have no gaps.
     */
    private long sequence;

    public TrackingEventHelper(Context context) {
        this.context = context;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setActiveGroupIds(Collection<String> activeGroupIds) {
        // Copied, so later changes to the caller's collection do not alter the filter; a null
        // argument throws from the HashSet constructor.
        this.activeGroupIds = new HashSet<String>(activeGroupIds);
    }

    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public void setEventsIntervalSeconds(int eventsIntervalSeconds) {
        this.eventsIntervalSeconds = eventsIntervalSeconds;
    }

    public int getEventsIntervalSeconds() {
        return eventsIntervalSeconds;
    }

    public void setReportingId(String reportingId) {
        this.reportingId = reportingId;
    }

    public void setEventsBatchSize(int eventsBatchSize) {
        this.eventsBatchSize = eventsBatchSize;
    }

    public int getEventsBatchSize() {
        return eventsBatchSize;
    }

    public AppType getAppType() {
        // Any non-null publisherId, even an empty one, makes the app a publisher.
        return publisherId != null ? AppType.PUBLISHER : AppType.ADVERTISER;
    }

    /** Takes up to max queued events out of the queue. */
    public synchronized List<TrackingEvent> takeEvents(int max) {
        // A view of the first entries: with 5 queued and max 3, the first 3 are taken and 2
        // remain; a max above the size takes everything, 0 takes nothing, and a negative max makes
        // subList throw.
        List<TrackingEvent> head = queue.subList(0, Math.min(max, queue.size()));
        // Copied before the clear, because clearing the view removes those events from the queue
        // and would empty the view too.
        List<TrackingEvent> res = new ArrayList<TrackingEvent>(head);
        // Clearing the view removes the taken events from the backing queue.
        head.clear();
        return res;
    }

    /** Puts events that could not be sent back at the head of the queue. */
    public synchronized void putBack(List<TrackingEvent> events) {
        // Inserted at index 0 in their own order, so resent events go ahead of any added since
        // they were taken; their sequence numbers stay as they were.
        queue.addAll(0, events);
    }

    public synchronized int size() {
        return queue.size();
    }

    private void add(EventType type, String otherAppId, String servingId, long campaignId, String adUnitId,
                     String info, String data, long value) {
        // Defaults for the extra slots: empty video button and scores, time offset 0, and -1 for
        // both positions, layout type and unit type.
        add(type, otherAppId, servingId, campaignId, adUnitId, info, data, value, "", 0, -1, -1, -1, -1, "");
    }

    private synchronized void add(EventType type, String otherAppId, String servingId, long campaignId, String adUnitId,
                                  String info, String data, long value, String videoButton, long timeOffset,
                                  int positionX, int positionY, int layoutType, int unitType, String scores) {
        // Drops everything while events are disabled; otherwise a non-empty filter keeps only
        // listed groups, e.g. with only the video group active a PUBLISHER_IMPRESSION is dropped.
        if (!eventsEnabled || (!activeGroupIds.isEmpty() && !activeGroupIds.contains(type.group.toString()))) {
            return;
        }
        String appVersion = "";
        try {
            // The version is looked up on each event; any failure leaves it as an empty string
            // rather than losing the event.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // version stays empty
        }
        boolean asPublisher = getAppType() == AppType.PUBLISHER;
        // 0 when offline, 2 when online on a broadband network, otherwise 1.
        int connectionType = Utils.isOnline(context) ? (Utils.isBroadbandNetwork(context) ? 2 : 1) : 0;
        // As publisher, its own publisherId fills the publisher slot and otherAppId the advertiser
        // slot; as advertiser it is the reverse. appId is always this app's package, and "extra"
        // is always empty.
        TrackingEvent event = new TrackingEvent(connectionType, Utils.isRooted(), System.currentTimeMillis(),
                type.group.toString(), type.toString(), Utils.getPlatform(), advertisingId,
                asPublisher ? publisherId : otherAppId, asPublisher ? otherAppId : advertiserId, servingId, reportingId,
                adUnitId, context.getPackageName(), appVersion, AbstractBackendCommunication.SDK_VERSION,
                Build.VERSION.RELEASE, Build.MODEL, info, data, campaignId, value, "", videoButton, timeOffset,
                positionX, positionY, layoutType, unitType, scores);
        // Pre-increment, so numbering starts at 1 and is assigned under the same lock as the queue
        // append.
        event.setSequenceNumber(++sequence);
        queue.add(event);
    }

    public void addAdvertiserRewardEarnFail(Reward reward, String reason, long campaignId) {
        // The reason goes into info, and the reward's points into value.
        add(EventType.ADVERTISER_REWARD_EARN_FAIL, reward.getAppId(), "", campaignId, "", reason, "", reward.getBee7Points());
    }

    public void addAdvertiserRewardEarn(Reward reward, long campaignId) {
        add(EventType.ADVERTISER_REWARD_EARN, reward.getAppId(), "", campaignId, "", "", "", reward.getBee7Points());
    }

    public void addAdvertiserAppSession(String publisherAppId, long startTime, long endTime) {
        // value is the session length and the time offset is the start time; start 1000 and end
        // 4000 give value 3000 and offset 1000.
        add(EventType.ADVERTISER_APP_SESSION, publisherAppId, "", 0, "", "", "", endTime - startTime, "", startTime,
                -1, -1, -1, -1, "");
    }

    public void addPublisherClickUrlFail(String appId, String servingId, long campaignId, String reason, int code,
                                         String message, String clickUrl, String zoneId) {
        // info joins reason and message with ": ", e.g. "timeout: no reply"; the URL goes into
        // data, the code into value, and zoneId fills the ad unit slot.
        add(EventType.PUBLISHER_CLICK_URL_FAIL, appId, servingId, campaignId, zoneId, reason + ": " + message, clickUrl, code);
    }

    public void addVideoWatchedEvent(String appId, int watchedProgress, long rewardGiven, String adUnitId,
                                     String servingId, long campaignId) {
        // The watched progress is sent as text in info, and the reward given in value.
        add(EventType.VIDEO_WATCHED, appId, servingId, campaignId, adUnitId, String.valueOf(watchedProgress), "", rewardGiven);
    }

    public void addVideoStartEvent(String appId, String adUnitId, String servingId, long campaignId) {
        add(EventType.VIDEO_START, appId, servingId, campaignId, adUnitId, "", "", 0);
    }

    public void addPublisherRewardClaimed(Reward reward, boolean fromRewardingClickService) {
        // info is "svc" only when the claim came from the rewarding click service; data holds the
        // currency amount, value the points.
        add(EventType.PUBLISHER_REWARD_CLAIMED, reward.getAppId(), "", reward.getCampaignId(), "",
                fromRewardingClickService ? "svc" : "", String.valueOf(reward.getVirtualCurrencyAmount()), reward.getBee7Points());
    }

    public void addPublisherRewardClaimedFail(Reward reward, String reason) {
        // Accepts a null reward, and then sends an empty app id, campaign 0 and value 0.
        add(EventType.PUBLISHER_REWARD_CLAIMED_FAIL, reward == null ? "" : reward.getAppId(), "",
                reward == null ? 0 : reward.getCampaignId(), "", reason, "", reward == null ? 0 : reward.getBee7Points());
    }

    public void addPublisherServiceFail(String error) {
        add(EventType.PUBLISHER_SERVICE_FAIL, "", "", 0, "", error, "", 0);
    }

    public void addPublisherServiceCreateFail(String error) {
        add(EventType.PUBLISHER_SERVICE_CREATE_FAIL, "", "", 0, "", error, "", 0);
    }

    public void addPublisherImpression(String advertiserId, long position, long timeOffset, String servingId,
                                       long campaignId, String videoButton) {
        // The position goes into value, while the x and y slots keep -1.
        add(EventType.PUBLISHER_IMPRESSION, advertiserId, servingId, campaignId, "", "", "", position, videoButton,
                timeOffset, -1, -1, -1, -1, "");
    }

    public void addPublisherImpression(String advertiserId, int positionX, int positionY, long timeOffset,
                                       String servingId, long campaignId, String videoButton, int layoutType,
                                       int unitType, double score, double adjScore, String data, String adUnitId) {
        // Scores are sent as "score,adjScore", e.g. 0.5 and 1.25 give "0.5,1.25"; value is 0
        // because the position travels in the x and y slots.
        add(EventType.PUBLISHER_IMPRESSION, advertiserId, servingId, campaignId, adUnitId, "", data, 0, videoButton,
                timeOffset, positionX, positionY, layoutType, unitType, score + "," + adjScore);
    }

    public void addPublisherGWButtonImpression(String adUnitId) {
        add(EventType.PUBLISHER_GW_BUTTON_IMPRESSION, "", "", 0, adUnitId, "", "", 0);
    }

    public void addPublisherGWImpression(String adName, String adUnitId) {
        // The ad name is carried in info.
        add(EventType.PUBLISHER_GW_IMPRESSION, "", "", 0, adUnitId, adName, "", 0);
    }

    public void addPublisherGWCloseImpression(String adUnitId) {
        add(EventType.PUBLISHER_GW_CLOSE_IMPRESSION, "", "", 0, adUnitId, "", "", 0);
    }

    public void addPublisherAppImpression() {
        add(EventType.PUBLISHER_APP_IMPRESSION, "", "", 0, "", "", "", 0);
    }

    public void addPublisherGWOpen(String advertiserId, String adUnitId) {
        add(EventType.PUBLISHER_GW_OPEN, advertiserId, "", 0, adUnitId, "", "", 0);
    }

    public void addPublisherGWOpenFromHtml(String advertiserId, String adUnitId) {
        add(EventType.PUBLISHER_GW_OPEN_FROM_HTML, advertiserId, "", 0, adUnitId, "", "", 0);
    }

    public void addPublisherAppSession(long startTime, long endTime) {
        // This app's own session, so no other app id; value and offset are computed as in the
        // advertiser session above.
        add(EventType.PUBLISHER_APP_SESSION, "", "", 0, "", "", "", endTime - startTime, "", startTime, -1, -1, -1, -1, "");
    }

    public void addPublisherAdvertiserAppSession(String advertiserId, long startTime, long endTime) {
        add(EventType.PUBLISHER_ADVERTISER_APP_SESSION, advertiserId, "", 0, "", "", "", endTime - startTime, "",
                startTime, -1, -1, -1, -1, "");
    }

    public void addVideoFailedEvent(String appId, String errorInfo, String adUnitId, boolean existingAdapterFail,
                                    String servingId, long campaignId) {
        // The adapter flag is sent as "true" or "false" in data.
        add(EventType.VIDEO_FAILED, appId, servingId, campaignId, adUnitId, errorInfo, String.valueOf(existingAdapterFail), 0);
    }

    public void addVideoMuteEvent(String appId, boolean muted, String adUnitId, String servingId, long campaignId) {
        // The mute state is sent as "true" or "false" in info.
        add(EventType.VIDEO_MUTE, appId, servingId, campaignId, adUnitId, String.valueOf(muted), "", 0);
    }

    public void addVideoFullscreenEvent(String appId, String adUnitId, String servingId, long campaignId) {
        add(EventType.VIDEO_FULLSCREEN, appId, servingId, campaignId, adUnitId, "", "", 0);
    }

    public void addVideoReplayEvent(String appId, String adUnitId, String servingId, long campaignId) {
        add(EventType.VIDEO_REPLAY, appId, servingId, campaignId, adUnitId, "", "", 0);
    }

    public void addBannerNotificationEvent(int bannerType, int layoutType, int clicked) {
        // The banner type is sent in info and the clicked value in value; only the layout slot is
        // filled among the extra fields.
        add(EventType.PUBLISHER_BANNER_NOTIFICATION, "", "", 0, "", String.valueOf(bannerType), "", clicked, "", 0,
                -1, -1, layoutType, -1, "");
    }

    public void addVideoClosedEvent(String appId, String adUnitId, String servingId, long campaignId) {
        add(EventType.VIDEO_CLOSED, appId, servingId, campaignId, adUnitId, "", "", 0);
    }

    public void addVideoPausedEvent(String appId, String adUnitId, String servingId, long campaignId, int progress) {
        // The progress is carried in value.
        add(EventType.VIDEO_PAUSED, appId, servingId, campaignId, adUnitId, "", "", progress);
    }

    public void addVideoAdUnitLoadRequest(String adUnitId) {
        add(EventType.VIDEO_AD_UNIT_LOAD_REQUEST, "", "", 0, adUnitId, "", "", 0);
    }

    public void addVideoAdUnitViewCompleted(String appId, String adUnitId, String servingId, long campaignId) {
        // value is fixed at 100 for a completed view.
        add(EventType.VIDEO_AD_UNIT_VIEW_COMPLETED, appId, servingId, campaignId, adUnitId, "", "", 100);
    }

    public void addVideoAdUnitPartViewCompleted(String appId, String adUnitId, int part, String servingId, long campaignId) {
        // The completed part number is carried in value.
        add(EventType.VIDEO_AD_UNIT_PART_VIEW_COMPLETED, appId, servingId, campaignId, adUnitId, "", "", part);
    }
}
