/*
 * Request body for one page of the app list, sent with the GET_APP_LIST action. The page size is
 * fixed at PAGE_LIMIT, and a null filter is replaced by a default RequestFilter with both flags
 * false.
 */
package com.dramebex.http.request;

import com.dramebex.http.MyRequestFactory;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AppListRequest extends AbstractRequest {

    /**
     * AppListLoader treats a reply with fewer entries than this as the last page.
     */
    public static final int PAGE_LIMIT = 20;

    public int page = 0;
    @SerializedName("page_limit")
    public int pageLimit = PAGE_LIMIT;
    public RequestFilter filter = null;

    public AppListRequest(final int page, final RequestFilter filter) {
        super(MyRequestFactory.REQUEST_TYPE.GET_APP_LIST.getAction());
        this.page = page;
        if (filter != null) {
            this.filter = filter;
        } else {
            this.filter = new RequestFilter();
        }
    }

}
