/*
 * Sends a POST to the developer URL plus "/files" with the JSON of a current and a new file name
 * as the body, and turns the reply into a ConfirmationResponse with Gson. The constructor builds
 * the body model and sets the retry policy. Volley then calls getBody to send the request,
 * parseNetworkResponse to decode the reply, and deliverResponse to pass the result to the
 * listener.
 */
package com.welreto.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welreto.models.requests.RenameFilesRequestModel;
import com.welreto.network.NetworkUtils;
import com.welreto.network.TypeReference;
import com.welreto.network.responses.ConfirmationResponse;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class RenameFilesRequest extends Request<ConfirmationResponse> {
	/**
	 * 15000 ms fits in a short, whose maximum is 32767; it widens to int in getCurrentTimeout.
	 */
	private static final short timeout = 15000;
	private static final short count = 3;
	private static final String GET_FILES = "/files";

	private RenameFilesRequestModel renameFilesRequestModel = null;
	private Response.Listener<ConfirmationResponse> mListener;

	public RenameFilesRequest(String currentName, String newName, Response.Listener<ConfirmationResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, NetworkUtils.getDeveloperURL() + GET_FILES, errorListener);
		this.mListener = listener;
		renameFilesRequestModel = new RenameFilesRequestModel(currentName, newName);

		// retry rethrows every error, so Volley gives up after the first failed attempt whatever
		// getCurrentRetryCount reports.
		setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return timeout;
			}

			@Override
			public int getCurrentRetryCount() {
				return count;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				throw error;
			}
		});
	}

	@Override
	protected Response<ConfirmationResponse> parseNetworkResponse(NetworkResponse response) {
		Response<ConfirmationResponse> finalResponse;
		try {
			// Decodes the bytes with the charset named in the Content-Type header, or with
			// Volley's default when the header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Gson gson = new Gson();
			// The null cache entry keeps this reply out of Volley's cache.
			finalResponse = Response.success(gson.fromJson(json, new TypeReference<ConfirmationResponse>() {
			}.getType()), null);
		} catch (UnsupportedEncodingException e) {

			finalResponse = Response.error(new ParseError(e));
		}
		return finalResponse;
	}

	@Override
	protected void deliverResponse(ConfirmationResponse response) {
		mListener.onResponse(response);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		if (renameFilesRequestModel != null) {
			return renameFilesRequestModel.toJson();
		}
		return super.getBody();
	}
}
