/*
 * Reads the device firmware version with a GET to base + "/fwver" and parses the JSON reply into a
 * FirmwareResponse for the listener. The constructor logs the endpoint at debug level and installs
 * a retry policy that gives up after the first failure. Errors reach the error listener through
 * Volley's own deliverError, which the override here only calls.
 */
package com.welreto.network.requests;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welreto.network.NetworkUtils;
import com.welreto.network.TypeReference;
import com.welreto.network.responses.FirmwareResponse;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class GetFirmwareRequest extends Request<FirmwareResponse> {

    private static final String TAG = GetFirmwareRequest.class.getSimpleName();

    private Response.Listener<FirmwareResponse> mListener;
    /**
     * 15_000 fits in a short, whose largest value is 32,767; getTimeoutMs returns it, giving 15
     * seconds per attempt.
     */
    private final static short timeout = 15_000;
    private final static short retryCounter = 3;

    private static final String GET_FIRMWARE = "/fwver";


    public GetFirmwareRequest(Response.Listener<FirmwareResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, NetworkUtils.getURL() + GET_FIRMWARE, errorListener);
        Log.d(TAG, "GetFirmwareRequest() called with: endpoint = [" + NetworkUtils.getURL() + GET_FIRMWARE + "]");
        mListener = listener;
        setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return timeout;
            }

            @Override
            public int getCurrentRetryCount() {
                return retryCounter;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Rethrowing stops any further attempt and routes the error to the error listener;
                // the count of 3 stays fixed.
                throw error;
            }
        });
    }

    @Override
    protected Response<FirmwareResponse> parseNetworkResponse(final NetworkResponse response) {

        Response finalResponse;
        try {
            // The charset comes from the Content-Type header, with ISO-8859-1 used when the header
            // gives none.
            final String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            final Gson gson = new Gson();
            final FirmwareResponse res = gson.fromJson(jsonString,
                    new TypeReference<FirmwareResponse>() {
                    }.getType());
            // A null cache entry keeps the firmware reply out of Volley's cache.
            finalResponse = Response.success(res, null);

        } catch (UnsupportedEncodingException e) {
            finalResponse = Response.error(new ParseError(e));
        }
        return finalResponse;

    }

    @Override
    protected void deliverResponse(FirmwareResponse response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }


}
