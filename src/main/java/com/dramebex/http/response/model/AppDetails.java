/*
 * Per-app entry of the app list response, taken from the map values and passed to
 * Application.createFromResponse. It has two copy forms: Serializable, used when AppListResponse
 * writes its whole map with writeSerializable, and Parcelable, which writes the fields one by one
 * in the order the Parcel constructor reads them. The copy constructor copies each field
 * reference, giving a shallow copy.
 */
package com.dramebex.http.response.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AppDetails implements Parcelable, Serializable {

	/**
	 * A fixed serial version keeps an AppListResponse parcel readable across compatible changes to
	 * this class.
	 */
	private static final long serialVersionUID = 1L;
	
	public String appId;
	public String appName;
	public String appDescription;
	public String appIcon;
	public Float appStarsRating;
	public Long appAddedDate;
	public String appOldPrice;
	public Boolean appFeaturedFlag;
	public Boolean appFreeTodayFlag;
	public String appUnlockDescription;
	public String appGiveawayUrl;
	
	public AppDetails(AppDetails appDetails) {
		this.appId = appDetails.appId;
		this.appName = appDetails.appName;
		this.appDescription = appDetails.appDescription;
		this.appIcon = appDetails.appIcon;
		this.appStarsRating = appDetails.appStarsRating;
		this.appAddedDate = appDetails.appAddedDate;
		this.appOldPrice = appDetails.appOldPrice;
		this.appFeaturedFlag = appDetails.appFeaturedFlag;
		this.appFreeTodayFlag = appDetails.appFreeTodayFlag;
		this.appUnlockDescription = appDetails.appUnlockDescription;
		this.appGiveawayUrl = appDetails.appGiveawayUrl;
	}

    protected AppDetails(Parcel in) {
        appId = in.readString();
        appName = in.readString();
        appDescription = in.readString();
        appIcon = in.readString();
        // Primitive reads are boxed back, so a restored rating, date or flag is never null;
        // writeToParcel unboxes the same fields, so they must be non-null when it runs.
        appStarsRating = in.readFloat();
        appAddedDate = in.readLong();
        appOldPrice = in.readString();
        // Any byte other than 1 reads as false.
        appFeaturedFlag = in.readByte() == 1;
        appFreeTodayFlag = in.readByte() == 1;
        appUnlockDescription = in.readString();
        appGiveawayUrl = in.readString();
    }
	
	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor exactly, since Parcel fields carry no
        // names.
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(appDescription);
        dest.writeString(appIcon);
        dest.writeFloat(appStarsRating);
        dest.writeLong(appAddedDate);
        dest.writeString(appOldPrice);
        dest.writeByte((byte) (appFeaturedFlag ? 1 : 0));
        dest.writeByte((byte) (appFreeTodayFlag ? 1 : 0));
        dest.writeString(appUnlockDescription);
        dest.writeString(appGiveawayUrl);
    }

    public static final Parcelable.Creator<AppDetails> CREATOR = new Parcelable.Creator<AppDetails>() {
        public AppDetails createFromParcel(Parcel in) {
            return new AppDetails(in);
        }

        public AppDetails[] newArray(int size) {
            return new AppDetails[size];
        }
    };

}
