/*
 * Sends AVTransport Next to move the renderer to the following track. Completion is reported as an
 * ON_NEXT_ACTION local broadcast whose only extra is the error flag. On success the base class
 * handler runs first and the broadcast follows, so base handling has finished before receivers
 * react.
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
import org.jupnp.support.avtransport.callback.Next;

public class NextCallback extends Next {

    private static final String TAG = AppConstants.APP_TAG + NextCallback.class.getSimpleName();

    public NextCallback(Service service) {
        super(service);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        // String concatenation tolerates a null operation and prints null, so this log line cannot
        // throw when no response was received.
        Log.e(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        Log.d(TAG, "success() called with: invocation = [" + invocation + "]");
        super.success(invocation);
        sendBroadcastCommand(false);
    }

    /**
     * Receivers get only success or failure here, with no track information.
     */
    private void sendBroadcastCommand(boolean isError){
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_NEXT_ACTION);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT,isError);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }

}
