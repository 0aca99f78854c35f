/*
 * Lists the files under a path. It POSTs a GetFilesRequestModel built from that path to the files
 * URL, parses the reply into a raw Gson map and wraps it in a FilesModel, which extracts and sorts
 * the entries before the listener receives them. The retry policy gives up on the first failure.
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
import com.welreto.models.requests.GetFilesRequestModel;
import com.welreto.models.responses.FilesModel;
import com.welreto.network.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.UnsupportedEncodingException;

public class GetFilesRequest extends Request<FilesModel> {

    private static final String GET_FILES = "/files";

    /**
     * 15_000 fits in a short, whose largest value is 32,767; getTimeoutMs returns it, giving 15
     * seconds per attempt.
     */
    private final static short timeout = 15_000;

    private final static short count = 3;

    private Response.Listener<FilesModel> mListener;
    private GetFilesRequestModel getFilesRequestModel;


    public GetFilesRequest(final String path, Response.Listener<FilesModel> listener, Response.ErrorListener errorListener) {
        super(Method.POST, NetworkUtils.getFilesURL(), errorListener);
        mListener = listener;
        getFilesRequestModel = new GetFilesRequestModel(path);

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
                // Rethrowing ends the request at the first failure and sends the error to
                // errorListener; the count of 3 never changes.
                throw error;
            }
        });
    }

    @Override
    protected Response<FilesModel> parseNetworkResponse(final NetworkResponse response) {

        Response finalResponse;

        try {
            final String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));

            final Gson gson = new Gson();
            // Parsing to Object.class makes Gson build a LinkedTreeMap for a JSON object, so the
            // reply must be an object at its top level. A JSON null body gives null, which
            // FilesModel turns into an empty list.
            final LinkedTreeMap res = (LinkedTreeMap) gson.fromJson(jsonString, Object.class);

            // The success result uses a null cache entry, so Volley caches nothing, and FilesModel
            // does the extracting and sorting here, before delivery.
            finalResponse = Response.success(new FilesModel(res), null);

        } catch (UnsupportedEncodingException e) {
            finalResponse = Response.error(new ParseError(e));
        }
        return finalResponse;
    }

    @Override
    protected void deliverResponse(FilesModel response) {
        mListener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (getFilesRequestModel != null) {
            return getFilesRequestModel.toJson();
        } else {
            return super.getBody();
        }
    }
}
