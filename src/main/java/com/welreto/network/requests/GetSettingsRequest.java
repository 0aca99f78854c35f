/*
 * Fetches the device settings with a GET to base + "/getSettings?lang=EN", with the language fixed
 * to English in the query string. It parses the JSON into an AudisonDevice of AudisonSystem of
 * AudisonOption for the listener. A retry policy allows 15 seconds per attempt and gives up after
 * the first failure.
 */
package com.welreto.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welreto.network.NetworkUtils;
import com.welreto.network.TypeReference;
import com.welreto.network.responses.AudisonDevice;
import com.welreto.network.responses.AudisonOption;
import com.welreto.network.responses.AudisonSystem;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class GetSettingsRequest extends Request<AudisonDevice<AudisonSystem<AudisonOption>>> {

    private Response.Listener<AudisonDevice<AudisonSystem<AudisonOption>>> mListener;
    /**
     * 15_000 fits in a short, whose largest value is 32,767, and getTimeoutMs reads it as
     * milliseconds.
     */
    private final static short timeout = 15_000;
    private final static short count = 3;
    private static final String GET_SETTINGS = "/getSettings?lang=EN";

    public GetSettingsRequest(Response.Listener<AudisonDevice<AudisonSystem<AudisonOption>>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, NetworkUtils.getURL() + GET_SETTINGS, errorListener);
        mListener = listener;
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
                // Rethrowing ends the request at its first failure and hands the error to
                // errorListener; the count of 3 never changes.
                throw error;
            }
        });
    }

    @Override
    protected Response<AudisonDevice<AudisonSystem<AudisonOption>>> parseNetworkResponse(final NetworkResponse response) {

        Response finalResponse;

        try {
            // The charset comes from the Content-Type header, or from Volley's ISO-8859-1 default
            // when there is none.
            final String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            final Gson gson = new Gson();
            // The full nested type is passed so that Gson builds AudisonSystem and AudisonOption
            // objects at each level; with a raw class, the generic inner parts would come back as
            // LinkedTreeMap.
            final AudisonDevice<AudisonSystem<AudisonOption>> res = gson.fromJson(jsonString,
                    new TypeReference<AudisonDevice<AudisonSystem<AudisonOption>>>() {
                    }.getType());
            // A null cache entry keeps the settings reply out of Volley's cache.
            finalResponse = Response.success(res, null);
        } catch (UnsupportedEncodingException e) {
            finalResponse = Response.error(new ParseError(e));
        }
        return finalResponse;
    }

    @Override
    protected void deliverResponse(AudisonDevice<AudisonSystem<AudisonOption>> response) {
        mListener.onResponse(response);
    }

}
