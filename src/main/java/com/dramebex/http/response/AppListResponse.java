/*
 * Response for one app list page, keyed by app id in appMap. saveData turns each non-null entry
 * into an Application, keeping the map's insertion order, and stores them all in one database
 * batch. Sort orders continue from the last stored value, so each page sorts after earlier ones.
 * Parcelling carries only appMap, so an instance rebuilt from a Parcel has no apps map until
 * saveData runs on it.
 */
package com.dramebex.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramebex.ORM.Application;
import com.dramebex.ORM.DatabaseHelper;
import com.dramebex.http.response.model.AppDetails;
import com.dramebex.util.L;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

public class AppListResponse extends Response implements Parcelable {

	public LinkedHashMap<String, AppDetails> appMap;
	private LinkedHashMap<String, Application> apps;
	
	protected AppListResponse(Parcel in) {
        this.appMap = (LinkedHashMap<String, AppDetails>) in.readSerializable();
    }
	
	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(appMap);
    }

    public static final Parcelable.Creator<AppListResponse> CREATOR = new Parcelable.Creator<AppListResponse>() {
        public AppListResponse createFromParcel(Parcel in) {
            return new AppListResponse(in);
        }

        public AppListResponse[] newArray(int size) {
            return new AppListResponse[size];
        }
    };
	
	@Override
	public void saveData() {
		apps = new LinkedHashMap<String, Application>();
		if (appMap != null) {
			for (String key : appMap.keySet()) {
				AppDetails data = appMap.get(key);
				if (data != null) {
					// The map key overrides any appId in the entry, so the id passed to
					// createFromResponse is always the key.
					data.appId = key;
					apps.put(key, Application.createFromResponse(data));
				}
			}
			
			if (apps.size() > 0) {
				// E.g. a last stored order of 40 and three apps gives orders 41, 42 and 43, in map
				// order.
				final long serverOrder = Application.getLastServerOrderValue();
				try {
					// All saves run as one batch; an exception is logged and not rethrown, so apps
					// still holds the built objects.
					DatabaseHelper.getCachedDao(Application.class).callBatchTasks(new Callable<Void>() {
				        public Void call() throws Exception {
				        	long sortOrder = serverOrder;
				        	for (Application application : apps.values()) {
								sortOrder += 1;
								application.setServerSortOrder(sortOrder);
								application.save();
							}
							return null;
				        }
				    });
				} catch (Exception e) {
					L.e(e);
				}
			}
		}
	}
	
	public LinkedHashMap<String, Application> getApps() {
		return apps;
	}

}
