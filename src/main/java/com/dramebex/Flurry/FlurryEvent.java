/*
 * Lists the analytics events, each with a display name that toString returns as the Flurry event
 * id, an ordered list of parameter names, and a timed flag. FlurryAgentWrapper pairs the values
 * passed to sendEvent with these names by position.
 */
package com.dramebex.Flurry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum FlurryEvent {

	/**
	 * 
	 * Add new events here.
	 * 
	 */
	DAILY_APP_START("Daily App Start"),
	APP_PAGE_OPEN_LIST_ITEM_CLICK("App Page Open (from list)", new String[] { "app_type" }),
	PUSH_NOTIFICATION_IN_TRAY("Push notification in tray", new String[] { "was_enabled" }),
	PUSH_NOTIFICATION_DIALOG("Push notification dialog"),
	PUSH_NOTIFICATION_VIEW_APP("Push notification Show App"),
	LIST_PAGE_LOADED("List page loaded", new String[] { "page_num", "filter" }),
	VIEW_SCREENSHOTS("Screenshots", new String[] { "app_type" }),
	INSTALL_APP_CLICK("App Install", new String[] { "app_type" }),
	FILTER_OPENED("Filter opened"),
	FILTER_CHANGED("Filter changed", new String[] { "filter" }),
	SHARE("Share"),
	ABOUT_OPEN("About open");

	/**
	 * FlurryEvent
	 * 
	 * An enum representing an event passed to Flurry.
	 */
	private final String eventName;
	private final List<String> paramNames;
	private final boolean timed;

	/**
	 * Every constant above uses this constructor, so none of them is timed; with no extra
	 * arguments the varargs array is empty rather than null, which gives an empty name list.
	 */
	FlurryEvent(String eventName, String... eventParameters) {
		this.eventName = eventName;
		if (eventParameters == null) {
			this.paramNames = new ArrayList<String>(0);
		} else {
			// Arrays.asList returns a fixed-size list backed by the array, so callers of
			// getParamsList cannot add or remove names.
			this.paramNames = Arrays.asList(eventParameters);
		}
		this.timed = false;
	}

	FlurryEvent(String eventName, boolean timed, String... eventParameters) {
		this.eventName = eventName;
		if (eventParameters == null) {
			this.paramNames = new ArrayList<String>(0);
		} else {
			this.paramNames = Arrays.asList(eventParameters);
		}
		this.timed = timed;
	}

	@Override
	public String toString() {
		return eventName;
	}

	public boolean hasParams() {
		return paramNames.size() > 0;
	}

	public List<String> getParamsList() {
		return paramNames;
	}

	public boolean isTimed() {
		return this.timed;
	}
}
