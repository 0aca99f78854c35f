/*
 * Wraps the jUPnP AVTransport Stop action so that both outcomes end in one local broadcast on the
 * application context. On success the library's own success handling runs first and then a false
 * error flag is sent; on failure the message is only logged and a true flag is sent.
 */
package com.welreto.dlna.dmc.callbacks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welreto.WelreTo;
import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.utils.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Stop;

/**
 * Sends the AVTransport Stop action and reports the result as an ON_STOP_ACTION local broadcast,
 * with an IS_ERROR_INTENT extra.
 */
public class StopReplayCallback extends Stop{
    private static final String TAG = AppConstants.APP_TAG + StopReplayCallback.class.getSimpleName();

    public StopReplayCallback(Service service) {
        super(service);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, "Error: " + defaultMsg);

        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        Log.d(TAG, "success() called with: invocation = [" + invocation + "]");

        super.success(invocation);

        sendBroadcastCommand(false);
    }

    /**
     * Receivers registered for ON_STOP_ACTION with the app-wide LocalBroadcastManager can tell
     * success from failure only by this boolean extra, since the intent carries nothing else.
     */
    private void sendBroadcastCommand(boolean isError){
        // creates Intent with actions and sends it
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_STOP_ACTION);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT, isError);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }
}
