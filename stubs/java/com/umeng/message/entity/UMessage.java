/*
 * Stand-in for the push service's client (see README): a push message, read from its JSON.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

	public final String custom;
	public final String display_type;
	public final String icon;
	public final String title;
	public final String text;
	public final String ticker;
	public final boolean play_vibrate;
	public final boolean play_lights;
	public final boolean play_sound;
	public final boolean screen_on;
	private final JSONObject mRaw;

	public UMessage(JSONObject json) {
		mRaw = json;
		custom = json.optString("custom");
		display_type = json.optString("display_type");
		icon = json.optString("icon");
		title = json.optString("title");
		text = json.optString("text");
		ticker = json.optString("ticker");
		play_vibrate = json.optBoolean("play_vibrate", true);
		play_lights = json.optBoolean("play_lights", true);
		play_sound = json.optBoolean("play_sound", true);
		screen_on = json.optBoolean("screen_on", false);
	}

	public JSONObject getRaw() {
		return mRaw;
	}
}
