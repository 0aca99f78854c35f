/*
 * Saves one setting on the device. It POSTs a SettingModel built from a label id and value to base
 * + "/save" and parses the JSON reply into a ConfirmationResponse for the listener. No retry
 * policy is set, so Volley's default policy applies.
 */
package com.welreto.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welreto.models.SettingModel;
import com.welreto.network.NetworkUtils;
import com.welreto.network.TypeReference;
import com.welreto.network.responses.ConfirmationResponse;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class GetSettingsChangeRequest extends Request<ConfirmationResponse> {
    private static final String SETTING_SAVE = "/save";
    private Response.Listener<ConfirmationResponse> mListener;
    private SettingModel setting;

    public GetSettingsChangeRequest(String label_id, String label_value, Response.Listener<ConfirmationResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(label_id, label_value), errorListener);
        mListener = listener;
        setting = new SettingModel(label_id, label_value);
    }

    private static String url(String label_id, String label_value) {
        // If the base URL contains format specifiers, they receive the id and value. Without any,
        // String.format ignores the extra arguments and returns base + "/save" unchanged, and the
        // pair reaches the device only through the JSON body.
        return String.format(NetworkUtils.getURL() + SETTING_SAVE, label_id, label_value);
    }

    @Override
    protected Response<ConfirmationResponse> parseNetworkResponse(final NetworkResponse response) {

        Response finalResponse;

        try {
            final String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));

            final Gson gson = new Gson();


            final ConfirmationResponse res = gson.fromJson(jsonString,
                    new TypeReference<ConfirmationResponse>() {
                    }.getType());
            // The success result uses a null cache entry, so Volley does not cache the reply.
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
        // The body is the SettingModel's JSON bytes; the model is set in the constructor.
        return setting != null ? setting.toJson() : null;
    }
}
