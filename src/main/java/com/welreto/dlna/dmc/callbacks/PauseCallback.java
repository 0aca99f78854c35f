/*
 * Sends AVTransport Pause and reports the outcome as an ON_PAUSE_ACTION local broadcast with only
 * the error flag. Failure logs the message first, and success broadcasts directly.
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
import org.jupnp.support.avtransport.callback.Pause;

public class PauseCallback extends Pause {

    private static final String TAG = AppConstants.APP_TAG + PauseCallback.class.getSimpleName();

    public PauseCallback(Service service) {
        super(service);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String errorMessage) {
        // errorMessage is the library's summary of the failed invocation.
        Log.e(TAG, "Error: " + errorMessage);
        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        sendBroadcastCommand(false);
    }

    /**
     * The intent carries no extra besides IS_ERROR_INTENT.
     */
    private void sendBroadcastCommand(boolean isError) {
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_PAUSE_ACTION);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT, isError);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }
}
