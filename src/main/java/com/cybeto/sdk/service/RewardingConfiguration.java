package com.cybeto.sdk.service;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

/**
 * Texts and look of the rewarding notifications of a publisher app. Every text defaults to "".
 */
public class RewardingConfiguration {

	private final JSONObject conf;
	private final Random random = new Random();

	public RewardingConfiguration(JSONObject conf) {
		// A null conf reads as empty, so every getter returns its default.
		this.conf = conf == null ? new JSONObject() : conf;
	}

	public String getShortTitle() {
		return conf.optString("shortTitle", "");
	}

	public String getTitle() {
		return conf.optString("title", "");
	}

	public String getText() {
		return conf.optString("text", "");
	}

	public String getPublisherId() {
		return conf.optString("publisherId", "");
	}

	/** Name of a raw sound resource of the publisher app. */
	public String getSound() {
		return conf.optString("sound", "");
	}

	/** Name of a drawable of the publisher app. */
	public String getIcon() {
		return conf.optString("icon", "");
	}

	public String getSmallIcon() {
		return conf.optString("smallIcon", "");
	}

	/** Name of a colour resource of the publisher app. */
	public String getColor() {
		return conf.optString("color", "");
	}

	/** Seconds a notification stays; 0 or less keeps it. */
	public int getNotificationTimeout() {
		return conf.optInt("notificationTimeout", 0);
	}

	/**
	 * One of the texts for a rewarded or not (yet) rewarded claim in the advertiser app; with amount
	 * a MessageFormat pattern with the amount as {0}. Falls back to getText().
	 */
	public String getRandomNotificationText(boolean rewarded, String appId, boolean withAmount) {
		// withAmount matters only when rewarded; a claim that is not rewarded always uses
		// notRewardedTexts.
		String key = rewarded ? (withAmount ? "rewardedAmountTexts" : "rewardedTexts") : "notRewardedTexts";
		JSONArray texts = conf.optJSONArray(key);
		// A missing or empty array falls back to getText(), which may itself be "".
		if (texts == null || texts.length() == 0) {
			return getText();
		}
		// Every text in the array is equally likely to be picked.
		return texts.optString(random.nextInt(texts.length()), getText());
	}
}
