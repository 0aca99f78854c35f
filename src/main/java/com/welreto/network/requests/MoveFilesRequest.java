/*
 * Asks the device to move one path into a destination folder. It POSTs a MoveFilesRequestModel as
 * JSON to the files URL and parses the JSON reply into a ConfirmationResponse for the listener.
 * The constructor sets the body model and a retry policy that gives up on the first failure.
 * Volley then calls getBody when sending, and parseNetworkResponse followed by deliverResponse
 * once the reply arrives.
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
import com.welreto.models.requests.MoveFilesRequestModel;
import com.welreto.network.NetworkUtils;
import com.welreto.network.TypeReference;
import com.welreto.network.responses.ConfirmationResponse;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MoveFilesRequest extends Request<ConfirmationResponse> {

    private static final String GET_FILES = "/files";

    /**
     * 15_000 fits in a short, whose largest value is 32,767; Volley's getTimeoutMs returns this
     * value in milliseconds, so an attempt waits up to 15 seconds.
     */
    private final static short timeout = 15_000;

    private final static short count = 3;

    private Response.Listener<ConfirmationResponse> mListener;
    private MoveFilesRequestModel moveFilesRequestModel;


    public MoveFilesRequest(final String sourcePath, final String destinationPath, Response.Listener<ConfirmationResponse> listener, Response.ErrorListener errorListener) {
        // Move, copy, delete and list all POST to the same base + "/files" endpoint and differ
        // only in the body they send.
        super(Method.POST, NetworkUtils.getFilesURL(), errorListener);
        mListener = listener;
        final ArrayList<String> alSourcePath = new ArrayList<>();
        // The model takes a list of source paths; destinationPath goes to it separately.
        alSourcePath.add(sourcePath);
        moveFilesRequestModel = new MoveFilesRequestModel(destinationPath, alSourcePath);

        setRetryPolicy(new RetryPolicy() {
            /**
             * Returns the current timeout (used for logging).
             */
            @Override
            public int getCurrentTimeout() {
                return timeout;
            }

            /**
             * Returns the current retry count (used for logging).
             */
            @Override
            public int getCurrentRetryCount() {
                return count;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Rethrowing ends the request at its first failure and hands the error to
                // errorListener; the count of 3 reported above never changes.
                throw error;
            }
        });
    }

    @Override
    protected Response<ConfirmationResponse> parseNetworkResponse(final NetworkResponse response) {

        Response finalResponse;

        try {
            // HttpHeaderParser takes the charset from the Content-Type header and falls back to
            // ISO-8859-1 when none is given.
            final String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            final Gson gson = new Gson();

            // The trailing {} creates an anonymous subclass, which TypeReference needs in order to
            // read the type argument.
            final ConfirmationResponse res = gson.fromJson(jsonString,
                    new TypeReference<ConfirmationResponse>() {
                    }.getType());
            // A null cache entry keeps Volley from storing this reply in its cache.
            finalResponse = Response.success(res, null);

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
        // The body is the model's JSON bytes, built from the source list and the destination.
        if (moveFilesRequestModel != null) {
            return moveFilesRequestModel.toJson();
        } else {
            return super.getBody();
        }
    }
}
