/*
 * Holds two list filter flags that Gson writes into app list requests and that persist in the
 * default preferences under RequestFilter.* keys. load reads each flag back, falling back to the
 * field's initial value of false, and save writes both back. state gives a short label for
 * analytics events.
 */
package com.dramebex.http.request;

import com.dramebex.util.AppUtils;
import com.google.gson.annotations.SerializedName;

public class RequestFilter {
	
	@SerializedName("with_unlock_plus_featured")
	public boolean withUnlockPlusFeatured = false;
	
	@SerializedName("show_expired")
	public boolean showExpired = false;
	
	public static RequestFilter load() {
		RequestFilter filter = new RequestFilter();
		filter.withUnlockPlusFeatured = AppUtils.getDefaultPrefBool("RequestFilter.with_unlock_plus_featured", filter.withUnlockPlusFeatured);
		filter.showExpired = AppUtils.getDefaultPrefBool("RequestFilter.show_expired", filter.showExpired);
		return filter;
	}
	
	public void save() {
		AppUtils.putDefaultPref("RequestFilter.with_unlock_plus_featured", withUnlockPlusFeatured);
		AppUtils.putDefaultPref("RequestFilter.show_expired", showExpired);
	}
	
	public boolean equals(RequestFilter another) {
		if (another == null) {
			return false;
		}
		return withUnlockPlusFeatured == another.withUnlockPlusFeatured && showExpired == another.showExpired;
	}
	
	/**
	 * @return short info about request filter
	 */
	public String state() {
		// Builds a comma-separated label, e.g. both flags true gives "special+featured, +expired";
		// with both false the result is an empty string.
		String res = "";
		if (withUnlockPlusFeatured) {
			res += (res.length() > 0 ? ", " : "") + "special+featured";
		}
		if (showExpired) {
			res += (res.length() > 0 ? ", " : "") + "+expired";
		}
		
		return res;
	}

}
