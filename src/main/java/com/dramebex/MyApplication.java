package com.dramebex;

import android.app.Application;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.util.AppUtils;

/**
 * Application class named in the manifest. The context for AppUtils is set here, before any
 * activity, service or receiver runs.
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: DatabaseHelper and every AppUtils helper read this context.
		AppUtils.setContext(this);
		FlurryAgentWrapper.init(this);
	}
}
