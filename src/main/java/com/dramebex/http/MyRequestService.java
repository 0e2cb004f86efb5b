package com.dramebex.http;

import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.dramebex.R;
import com.dramebex.http.operation.ApiRequestOperation;
import com.dramebex.http.response.AppListResponse;
import com.dramebex.http.response.ProgramInfoResponse;
import com.dramebex.http.response.Response;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;

/**
 * The main request service of the application. All request on the web services
 * must be defined in the {@link #getOperationForType(int)} method.
 * 
 */
public final class MyRequestService extends RequestService {

    @SuppressWarnings("unchecked")
    @Override
    public Operation getOperationForType(int requestType) {
        // Each REQUEST_TYPE needs a case here that gives its response class. Any id that valueOf
        // cannot map ends up in the default branch and throws.
        switch (MyRequestFactory.REQUEST_TYPE.valueOf(requestType)) {
        case GET_PROGRAM_INFO:
            return new ApiRequestOperation<ProgramInfoResponse>(ProgramInfoResponse.class);
        case GET_APP_LIST:
            return new ApiRequestOperation<AppListResponse>(AppListResponse.class);
        case ADD_NEW_DEVICE:
            return new ApiRequestOperation<Response>(Response.class);
        default:
            String errorMessage = "Operation with requestType = " + requestType + " is not defined";
            L.e(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * This method is used when a custom exception is thrown by the operation
     * associated to the request. It allows you to add additional information to
     * the result bundle passed to your
     * {@link RequestServiceBroadcastReceiver}.
     * 
     * @param request The request associated with the Operation which threw the
     *            exception.
     * @param exception The exception thrown during the request's treatment,
     *            kept for convenient access.
     * @return an optional {@link Bundle} which will be merged in the result
     *         {@link Bundle} that will be passed to your
     *         {@link RequestServiceBroadcastReceiver}, or null.
     */
    @Override
    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        Bundle bundle;

        // The added error message replaces no existing data. DataDroid merges this bundle into the
        // result that is delivered to the receiver.
        if (exception instanceof MyCustomRequestException) {
            bundle = new Bundle();
            String errorMessage = "MyCustomRequestException thrown.";
            bundle.putString(MyRequestFactory.BUNDLE_EXTRA_ERROR_MESSAGE, errorMessage);
        } else {
            // Any other custom exception falls back to the base class behavior.
            bundle = super.onCustomRequestException(request, exception);
        }

        return bundle;
    }

    @Override
    protected int getMaximumNumberOfThreads() {
        // The size of the worker pool comes from a resource, so it can be tuned without changing
        // the code.
        return AppUtils.getIntRes(R.integer.maximum_number_of_threads);
    }

}
