package com.dramebex.http;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.dramebex.util.AppUtils;

/**
 * The specific RequestManager for our application. <br>
 * It needs to be declared in the AndroidManifest.xml file to be able to be
 * launched.
 * 
 */
public final class MyRequestManager extends RequestManager {

    /**
     * The instance is created eagerly when the class loads, so the application context must
     * already be available before this class is first used.
     */
    private static MyRequestManager instance = new MyRequestManager(AppUtils.getContext());

    /**
     * Get the singleton instance of the request manager.
     * 
     * @return The request manager.
     */
    public static MyRequestManager getInstance() {
        return instance;
    }

    private MyRequestManager(Context context) {
        // Binds this manager to MyRequestService, which performs the operations.
        super(context, MyRequestService.class);
    }
}
