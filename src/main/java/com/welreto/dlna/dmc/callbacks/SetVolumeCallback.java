/*
 * Sets a renderer's volume with RenderingControl SetVolume and reports the outcome as an
 * ON_SET_VOLUME local broadcast carrying only the error flag. Neither branch sends the resulting
 * volume, so a receiver wanting the new level must ask for it, for example through
 * GetVolumeCallback.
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
import org.jupnp.support.renderingcontrol.callback.SetVolume;

public class SetVolumeCallback extends SetVolume {

    private static final String TAG = AppConstants.APP_TAG + SetVolumeCallback.class.getSimpleName();

    /**
     * desiredVolume is passed through unchanged, with no clamping here. The renderer decides how
     * it handles an out-of-range value.
     */
    public SetVolumeCallback(Service service, long desiredVolume) {
        super(service, desiredVolume);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        Log.d(TAG, "success() called with: invocation = [" + invocation + "]");
        // The success log line comes before the base handler, which in turn runs before the
        // broadcast.
        super.success(invocation);
        sendBroadcastCommand(false);
    }

    private void sendBroadcastCommand(boolean isError){
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_SET_VOLUME);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT,isError);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }
}
