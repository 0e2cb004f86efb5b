/*
 * Request body asking for one program's details by its id, sent as prog_id with the
 * GET_PROGRAM_INFO action.
 */
package com.dramebex.http.request;

import com.dramebex.http.MyRequestFactory;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ProgramInfoRequest extends AbstractRequest {

	@SerializedName("prog_id")
	public String progId;
	
	public ProgramInfoRequest(final String progId) {
		super(MyRequestFactory.REQUEST_TYPE.GET_PROGRAM_INFO.getAction());
		this.progId = progId;
	}

}
