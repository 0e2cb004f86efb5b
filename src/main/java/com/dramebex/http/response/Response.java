package com.dramebex.http.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the server responses. Gson fills code and errorMessage from the JSON; code 0 means
 * success.
 */
public class Response implements Parcelable {

	public int code;

	public String errorMessage;

	public Response() {
	}

	protected Response(Parcel in) {
		this.code = in.readInt();
		this.errorMessage = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order the Parcel constructor reads. Subclasses must write and read these
		// first, in the same order.
		dest.writeInt(this.code);
		dest.writeString(this.errorMessage);
	}

	/**
	 * A subclass needs its own CREATOR, or it unparcels as a plain Response.
	 */
	public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
		public Response createFromParcel(Parcel in) {
			return new Response(in);
		}

		public Response[] newArray(int size) {
			return new Response[size];
		}
	};

	/**
	 * Called on every parsed response; subclasses store their data here. Nothing to store by
	 * default.
	 */
	public void saveData() {
	}
}
