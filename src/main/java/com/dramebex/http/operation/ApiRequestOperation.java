/*
 * Performs one API call on a request service worker thread and turns the reply into a Parcelable
 * response object. execute builds the URL from BASE_URL, the mode action of the request's type and
 * the version stored by MyRequestFactory. It POSTs the stored JSON, checksum and version as form
 * parameters and parses the trimmed body with Gson into the class given to the constructor. Parsed
 * Response objects save their data before the object is placed in the result bundle under
 * BUNDLE_EXTRA_RESPONSE.
 */
package com.dramebex.http.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.response.Response;
import com.dramebex.util.L;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class ApiRequestOperation<T extends Parcelable> implements RequestService.Operation {

    private final Gson jsonMarshaller = new GsonBuilder().create();

    private Class<T> responseClass;

    public ApiRequestOperation(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    /**
     * Sends the request as a POST and parses the response into the response
     * class.
     * <p>
     * This method is called on a thread and can do I/O operations.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        Bundle bundle = new Bundle();

        // For an app-list request with version "15" the URL ends in
        // ?mode=get_app_list_paged&build=15.
        String url = MyRequestFactory.BASE_URL + "?mode=" + MyRequestFactory.REQUEST_TYPE.valueOf(request.getRequestType()).getAction() + "&build=" + request.getString(MyRequestFactory.PARAM_VERSION);
        NetworkConnection networkConnection;

        networkConnection = new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.POST);

        HashMap<String, String> params = new HashMap<String, String>();

        params.put(MyRequestFactory.PARAM_DATA, request.getString(MyRequestFactory.PARAM_DATA));
        params.put(MyRequestFactory.PARAM_CHECKSUM, request.getString(MyRequestFactory.PARAM_CHECKSUM));
        params.put(MyRequestFactory.PARAM_VERSION, request.getString(MyRequestFactory.PARAM_VERSION));

        networkConnection.setParameters(params);
        networkConnection.setHeaderList(MyRequestFactory.getHeaders());

        // Execute the request
        NetworkConnection.ConnectionResult connectionResult = networkConnection.execute();

        try {
            // The status code of the ConnectionResult is not checked here.

            T response;

            String modifiedResult;
            // Matched by simple class name: the body for AppListResponse is wrapped as {"appMap":
            // body} so that Gson fills a property of that name, e.g. body X becomes {"appMap":X}.
            if (responseClass.getSimpleName().equals("AppListResponse")) {
                modifiedResult = "{\"appMap\":" + connectionResult.body.trim() + "}";
            } else {
                modifiedResult = connectionResult.body.trim();
            }

            L.d(responseClass.getSimpleName() + " request = " + request.getString(MyRequestFactory.PARAM_DATA) + " finished");
            L.v(responseClass.getSimpleName() + " response = " + modifiedResult);

            // Gson returns null for an empty body, so then no data is saved and the bundle holds a
            // null response; otherwise Response subclasses call saveData before the object is
            // bundled.
            response = jsonMarshaller.fromJson(modifiedResult, responseClass);

            // to save last data
            if (response instanceof Response) {
                ((Response) response).saveData();
            }

            // Return a result bundle containing the object
            bundle.putParcelable(MyRequestFactory.BUNDLE_EXTRA_RESPONSE, response);
            return bundle;
        } catch (JsonSyntaxException e) {
            // Only malformed JSON is converted here; a ConnectionException from the network call
            // leaves execute unchanged.
            throw new DataException(e);
        }
    }
}
