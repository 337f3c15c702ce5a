/*
 * Describes the option-list request: a GET on /form_options with no query string and no body,
 * whose reply is parsed into an OptionListResponse. The base ServerRequest receives the
 * application context.
 */
package com.beardedhen.formhatcher.server.requests.options;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.ServerRequest;

public class OptionListRequest extends ServerRequest {
	
	public OptionListRequest(Context appContext) {
		super(appContext);
	}

	@Override
	public BaseRequest.HttpMethod getMethod() {
		return BaseRequest.HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return "/form_options";
	}

	@Override
	public String getQuery() {
		return null;
	}

	/**
	 * Names the type that the response body is expected to deserialise into.
	 */
	@Override
	public Class<? extends Object> getResponseClass() {
		return OptionListResponse.class;
	}

	@Override
	public Object getPayload() {
		return null;
	}

}
