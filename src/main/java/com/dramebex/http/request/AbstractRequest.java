/*
 * Base for every request body: the constructor stores the subclass's action and adds the current
 * language preference and a shortened build number.
 */
package com.dramebex.http.request;

import com.dramebex.util.AppUtils;
import com.dramebex.util.Preferences;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public abstract class AbstractRequest {
	
	public String mode;
	public String lang;
	@SerializedName("build_num")
	public int buildNum;
	
	public AbstractRequest(String mode) {
		this.mode = mode;
		this.lang = Preferences.getStringLanguage();
		// Keeps only the last three digits of the version code, e.g. 20345 % 1000 gives 345.
		this.buildNum = AppUtils.getVersionCode() % 1000;
	}
	
}
