/*
 * Request body that registers a device with the ADD_NEW_DEVICE action. Gson sends the token under
 * the JSON key deviceId and the notification flag as a string, beside the base fields.
 */
package com.dramebex.http.request;

import com.dramebex.http.MyRequestFactory;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AddNewDeviceRequest extends AbstractRequest {

	@SerializedName("deviceId")
	public String token;
	@SerializedName("notifications_enabled_flag")
	public String notificationsEnabledFlag;

	public AddNewDeviceRequest(final String token, final String notificationsEnabledFlag) {
		super(MyRequestFactory.REQUEST_TYPE.ADD_NEW_DEVICE.getAction());
		this.token = token;
		this.notificationsEnabledFlag = notificationsEnabledFlag;
	}

}
