/*
 * Checks whether the host at the base URL answers as the expected device. It sends a GET to base +
 * "/isAudison" with no body and parses the JSON reply into a ConfirmationResponse for the
 * listener. No retry policy is set, so Volley's default policy applies.
 */
package com.welreto.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welreto.network.NetworkUtils;
import com.welreto.network.TypeReference;
import com.welreto.network.responses.ConfirmationResponse;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class GetAudisonConfirmation extends Request<ConfirmationResponse> {

    private Response.Listener<ConfirmationResponse> mListener;
    private static final String IS_AUDISON = "/isAudison";

    public GetAudisonConfirmation(Response.Listener<ConfirmationResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, NetworkUtils.getURL() + IS_AUDISON, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<ConfirmationResponse> parseNetworkResponse(final NetworkResponse response) {

        Response finalResponse;

        try {
            // The charset comes from the Content-Type header; when the header names none, Volley
            // uses ISO-8859-1.
            final String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            final Gson gson = new Gson();
            final ConfirmationResponse res = gson.fromJson(jsonString,
                    new TypeReference<ConfirmationResponse>() {
                    }.getType());
            // A null cache entry keeps this reply out of Volley's cache.
            finalResponse = Response.success(res, null);

        } catch (UnsupportedEncodingException uee) {
            finalResponse = Response.error(new ParseError(uee));
        }
        return finalResponse;
    }

    @Override
    protected void deliverResponse(final ConfirmationResponse response) {
        mListener.onResponse(response);
    }
}
