/*
 * Builds the datadroid Request objects for the three API calls and holds the keys, constants and
 * helpers that the service side reads back. Each builder serializes a request body with Gson.
 * setParams then stores that JSON, its salted SHA-1 checksum and the short app version on the
 * Request. ApiRequestOperation later reads exactly those three keys, plus the REQUEST_TYPE id, to
 * build the POST. REQUEST_TYPE ties each numeric request type to the mode string placed in the
 * URL, and isErrorAndShowToastIfNeeded interprets the code and errorMessage of a parsed Response.
 */
package com.dramebex.http;

import com.foxykeep.datadroid.requestmanager.Request;
import com.dramebex.R;
import com.dramebex.http.request.AddNewDeviceRequest;
import com.dramebex.http.request.AppListRequest;
import com.dramebex.http.request.ProgramInfoRequest;
import com.dramebex.http.request.RequestFilter;
import com.dramebex.http.response.Response;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.dramebex.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public final class MyRequestFactory {

    private static final String NOTIFICATION_FLAG = "1";
    private static final String FLAG_ENABLED = "1";
    private static final String FLAG_DISEBLED = "0";

    /**
     * Creates the request for the program info.
     * 
     * @return The request created.
     */
    public static Request getProgramInfoRequest(String progId) {
        Request myRequest = new Request(REQUEST_TYPE.GET_PROGRAM_INFO.toInt());

        String json = JSON_MARSHALLER.toJson(new ProgramInfoRequest(progId));
        // The app id is kept on the Request next to the JSON, but the POST built by
        // ApiRequestOperation carries only the data, checksum and version keys.
        myRequest.put(PARAM_APP_ID, progId);

        setParams(myRequest, json);

        return myRequest;
    }

    public static Request getAppListRequest(int page, long requestId, RequestFilter requestFilter) {
        Request myRequest = new Request(REQUEST_TYPE.GET_APP_LIST.toInt());

        String json = JSON_MARSHALLER.toJson(new AppListRequest(page, requestFilter));

        // The request id, like the app id above, stays on the Request and is not among the posted
        // parameters.
        myRequest.put(PARAM_REQUEST_ID, requestId);
        setParams(myRequest, json);

        return myRequest;
    }

    public static Request getAddNewDeviceRequest() {
        Request myRequest = new Request(REQUEST_TYPE.ADD_NEW_DEVICE.toInt());
        String json = JSON_MARSHALLER.toJson(new AddNewDeviceRequest(Preferences.getGcmRegistrationId(), FLAG_ENABLED));
        setParams(myRequest, json);
        return myRequest;
    }

    /**
     * Must run after the JSON is final, because the checksum is computed over the same string
     * stored under PARAM_DATA, and the two are posted together.
     */
    private static void setParams(Request myRequest, String json) {
        myRequest.put(PARAM_DATA, json);
        myRequest.put(PARAM_CHECKSUM, getChecksum(json));
        myRequest.put(PARAM_VERSION, VERSION);
        // Cache Management
        myRequest.setMemoryCacheEnabled(true);
    }

    /**
     * Salt + SHA1 for parameters.<br>
     * Used for checksum of the request data.
     * 
     * @param params
     * @return
     */
    static String getChecksum(String params) {
        // The hashed input is the literal prefix "salt" followed by the JSON text, so for json
        // {"a":1} the SHA-1 is taken of salt{"a":1}.
        return AppUtils.getSHA1("salt" + params);
    }

    /**
     * For all Requests (for testing headers and setting content-type)
     * 
     * @return
     */
    public static HashMap<String, String> getHeaders() {
        // A new map is built on each call, so a caller changing it does not affect other requests;
        // the JSON travels as a form field, hence the form-urlencoded content type.
        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        return headers;
    }

    /**
     * Checks responseCode, displays Toast with errorMessage if exists
     * 
     * @param r
     * @param isToastNeeded
     * @return false if everything is ok and true if response has problems (and
     *         shows Toast)
     */
    public static boolean isErrorAndShowToastIfNeeded(Response r, boolean isToastNeeded) {
        // Returns false only for code 0 and true for every other code. A non-empty errorMessage is
        // always logged, and when a toast is wanted it is shown even if code is 0. Example: code 1
        // with an empty message and isToastNeeded true gives one generic toast and true; code 1
        // with message "Bad" shows only "Bad".
        boolean isError = false;

        String message = "";
        if (r.errorMessage != null && r.errorMessage.length() > 0) {
            L.w("message = " + r.errorMessage);

            if (isToastNeeded) {
                AppUtils.showLongToast(r.errorMessage);
                message = r.errorMessage;
            }
        }
        if (r.code == 0) {
            // everything is ok
        } else if (r.code == 1) {
            // The generic toast is shown only when a toast is wanted and no server text was shown.
            if (isToastNeeded && message.length() <= 0) {
                AppUtils.showLongToast(R.string.unexpected_error);
            }
            isError = true;
        } else {
            // WTF?
            L.w("response.status.equalsIgnoreCase(Response.STATUS_OK) == false && response.status.equalsIgnoreCase(Response.STATUS_ERROR) == false. WTF?");
            isError = true;
        }
        return isError;
    }

    public static final String BUNDLE_EXTRA_RESPONSE = "bundle_extra_response";
    public static final String BUNDLE_EXTRA_ERROR_MESSAGE = "bundle_extra_error_message";

    public static final String BASE_URL = AppUtils.getStringRes(R.string.url_base);

    /**
     * Only the last three digits of the version code are sent, e.g. version code 2015 gives "15"
     * and 1003 gives "3".
     */
    public static final String VERSION = String.valueOf(AppUtils.getVersionCode() % 1000);

    public static final String PARAM_REQUEST_ID = "request_id";
    public static final String PARAM_CHECKSUM = "checksum";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_DATA = "json_data";
    public static final String PARAM_DEAL_ID = "id";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_APP_ID = "app_id";
    public static final String PARAM_PUSH_TOKEN = "token";
    public static final String PARAM_MERCHANT_ID = "mid";
    public static final String PARAM_TIME = "time";

    private static final Gson JSON_MARSHALLER = new GsonBuilder().create();

    /**
     * Each id is the request type number the Request carries, and valueOf(int) turns it back into
     * the constant on the service side; action becomes the mode value in the URL. Unlisted ids map
     * to UNKNOWN, for which MyRequestService throws, so a new constant needs a case in both
     * switches.
     */
    public enum REQUEST_TYPE {
        UNKNOWN(-1, ""),
        GET_PROGRAM_INFO(0, "get_program_info"),
        GET_APP_LIST(1, "get_app_list_paged"),
        ADD_NEW_DEVICE(2, "add_new_device");

        private final int id;
        private final String action;

        private REQUEST_TYPE(int id, String action) {
            this.id = id;
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        public int toInt() {
            return id;
        }

        public static REQUEST_TYPE valueOf(int id) {
            switch (id) {
            case 0:
                return GET_PROGRAM_INFO;
            case 1:
                return GET_APP_LIST;
            case 2:
                return ADD_NEW_DEVICE;
            default:
                return UNKNOWN;
            }
        }
    }

    private MyRequestFactory() {
    }

}
