// Stand-in for DataDroid's com.foxykeep.datadroid.requestmanager.Request: a typed, parcelable request description.
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class Request implements Parcelable {

    private final int requestType;
    private boolean memoryCacheEnabled = false;
    private final Bundle values;

    public Request(int requestType) {
        this.requestType = requestType;
        this.values = new Bundle();
    }

    /** Copy with the same type, cache flag and values. */
    Request(Request other) {
        this.requestType = other.requestType;
        this.memoryCacheEnabled = other.memoryCacheEnabled;
        this.values = new Bundle(other.values);
    }

    private Request(Parcel in) {
        this.requestType = in.readInt();
        this.memoryCacheEnabled = in.readByte() == 1;
        Bundle b = in.readBundle(Request.class.getClassLoader());
        this.values = b != null ? b : new Bundle();
    }

    public int getRequestType() {
        return requestType;
    }

    public void setMemoryCacheEnabled(boolean enabled) {
        this.memoryCacheEnabled = enabled;
    }

    public boolean isMemoryCacheEnabled() {
        return memoryCacheEnabled;
    }

    /**
     * Only String, long, int and boolean values can be stored in this stub, whereas DataDroid's
     * Request also has put overloads for other types such as float, double and Parcelable.
     */
    public void put(String name, String value) {
        values.putString(name, value);
    }

    public void put(String name, long value) {
        values.putLong(name, value);
    }

    public void put(String name, int value) {
        values.putInt(name, value);
    }

    public void put(String name, boolean value) {
        values.putBoolean(name, value);
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public long getLong(String name) {
        return values.getLong(name);
    }

    public int getInt(String name) {
        return values.getInt(name);
    }

    /** False when absent. */
    public boolean getBoolean(String name) {
        return values.getBoolean(name, false);
    }

    @SuppressWarnings("deprecation")
    private Object value(String name) {
        return values.get(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Request)) {
            return false;
        }
        Request other = (Request) o;
        if (requestType != other.requestType || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        for (String key : values.keySet()) {
            Object a = value(key);
            Object b = other.value(key);
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = requestType;
        for (String key : values.keySet()) {
            Object v = value(key);
            h += key.hashCode() ^ (v == null ? 0 : v.hashCode());
        }
        return h;
    }

    @Override
    public String toString() {
        return "Request{type=" + requestType + ", values=" + values + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeByte((byte) (memoryCacheEnabled ? 1 : 0));
        dest.writeBundle(values);
    }

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
