/*
 * Puts are chainable and fill one Bundle. Equality compares the type, the key sets and each value
 * by equals, and the hash adds up key and value hashes on top of the type. Two requests made with
 * the same puts in any order therefore match as map keys in RequestManager.
 */
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for DataDroid's Request (DataDroid is served by no registry): a request type and its
 * typed parameters, carried to the RequestService. Two requests are equal when their types and
 * parameters are equal.
 */
public final class Request implements Parcelable {

    private final int mRequestType;
    private final Bundle mParams;

    public Request(int requestType) {
        this(requestType, new Bundle());
    }

    private Request(int requestType, Bundle params) {
        mRequestType = requestType;
        mParams = params;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public Request put(String name, int value) {
        mParams.putInt(name, value);
        return this;
    }

    public Request put(String name, boolean value) {
        mParams.putBoolean(name, value);
        return this;
    }

    public Request put(String name, String value) {
        mParams.putString(name, value);
        return this;
    }

    public Request put(String name, Parcelable value) {
        mParams.putParcelable(name, value);
        return this;
    }

    public int getInt(String name) {
        return mParams.getInt(name);
    }

    public boolean getBoolean(String name) {
        return mParams.getBoolean(name);
    }

    public String getString(String name) {
        return mParams.getString(name);
    }

    public <T extends Parcelable> T getParcelable(String name) {
        return mParams.getParcelable(name);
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
        if (mRequestType != other.mRequestType || !mParams.keySet().equals(other.mParams.keySet())) {
            return false;
        }
        for (String key : mParams.keySet()) {
            Object value = mParams.get(key);
            if (value == null ? other.mParams.get(key) != null : !value.equals(other.mParams.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = mRequestType;
        for (String key : mParams.keySet()) {
            Object value = mParams.get(key);
            hash += key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeBundle(mParams);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in.readInt(), in.readBundle(Request.class.getClassLoader()));
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
