/*
 * Moves a renderer's playback position with AVTransport Seek and reports the result as an
 * ON_SET_MEDIA_CURSOR_POSITION_ACTION local broadcast carrying only the error flag.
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
import org.jupnp.support.avtransport.callback.Seek;

public class SeekCallback extends Seek {

    private static final String TAG = AppConstants.APP_TAG + SeekCallback.class.getSimpleName();

    /**
     * relativeTimeTarget is handed unchanged to jupnp's Seek as a relative time, for example
     * 00:01:30 for ninety seconds in. This class does no parsing or range check, so the renderer
     * decides what an invalid target does.
     */
    public SeekCallback(Service service, String relativeTimeTarget) {
        super(service, relativeTimeTarget);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String errorMessage) {
        Log.d(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation + "], errorMessage = [" + errorMessage + "]");
        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        // The base success handler runs before the broadcast.
        super.success(invocation);
        sendBroadcastCommand(false);
    }

    private void sendBroadcastCommand(boolean isError){
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_SET_MEDIA_CURSOR_POSITION_ACTION);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT,isError);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }

}
