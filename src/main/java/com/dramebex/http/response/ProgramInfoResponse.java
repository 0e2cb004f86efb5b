/*
 * Full details of one program as returned by the info request; saveData converts the whole
 * response into an Application and saves it. The Parcel form writes the fields in a fixed order,
 * and the constructor reads them back in that same order, so adding or moving a field means
 * changing both places together. The boxed rating, voters count, date and flags are unboxed when
 * written, so each must be non-null before writeToParcel runs, or it throws a
 * NullPointerException.
 */
package com.dramebex.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramebex.ORM.Application;

import java.util.ArrayList;
import java.util.List;

public class ProgramInfoResponse extends Response implements Parcelable {

	public String appName;
	
	public String appDescription;
	
	public String appIcon;
	
	public List<String> appScreens;
	
	public Float appStarsRating;
	
	public Long appVotersCount;
	
	public String appDeveloperName;
	
	public String appStoreUrl;
	
	public Long appAddedDate;
	
	public String appOldPrice;
	
	public Boolean appFeaturedFlag;
	
	public Boolean appFreeTodayFlag;
	
	public String appId;
	
	public String appUnlockDescription;
	
	public String appGiveawayUrl;

	protected ProgramInfoResponse(Parcel in) {
        this.appName = in.readString();
        this.appDescription = in.readString();
        this.appIcon = in.readString();
        this.appScreens = new ArrayList<String>();
        // The list is created first because readList appends into an existing list.
        in.readList(this.appScreens, null);
        // Primitive reads are boxed back into the Float and Long fields, so restored values are
        // never null.
        this.appStarsRating = in.readFloat();
        this.appVotersCount = in.readLong();
        this.appDeveloperName = in.readString();
        this.appStoreUrl = in.readString();
        this.appAddedDate = in.readLong();
        this.appOldPrice = in.readString();
        // Each flag travels as one byte; 1 reads as true and any other value as false.
        this.appFeaturedFlag = (in.readByte() == 1);
        this.appFreeTodayFlag = (in.readByte() == 1);
        this.appId = in.readString();
        this.appUnlockDescription = in.readString();
        this.appGiveawayUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appName);
        dest.writeString(this.appDescription);
        dest.writeString(this.appIcon);
        dest.writeList(this.appScreens);
        dest.writeFloat(this.appStarsRating);
        dest.writeLong(this.appVotersCount);
        dest.writeString(this.appDeveloperName);
        dest.writeString(this.appStoreUrl);
        dest.writeLong(this.appAddedDate);
        dest.writeString(this.appOldPrice);
        // Writes 1 for true and 0 for false, matching the reads in the Parcel constructor.
        dest.writeByte((byte) (this.appFeaturedFlag ? 1 : 0));
        dest.writeByte((byte) (this.appFreeTodayFlag ? 1 : 0));
        dest.writeString(this.appId);
        dest.writeString(this.appUnlockDescription);
        dest.writeString(this.appGiveawayUrl);
    }

    public static final Parcelable.Creator<ProgramInfoResponse> CREATOR = new Parcelable.Creator<ProgramInfoResponse>() {
        public ProgramInfoResponse createFromParcel(Parcel in) {
            return new ProgramInfoResponse(in);
        }

        public ProgramInfoResponse[] newArray(int size) {
            return new ProgramInfoResponse[size];
        }
    };
    
    @Override
	public void saveData() {
    	Application app = Application.createFromResponse(this);
		app.save();
	}
	
}
