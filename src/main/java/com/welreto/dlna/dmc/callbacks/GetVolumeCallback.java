/*
 * Reads a renderer's volume with RenderingControl GetVolume and reports it in an ON_GET_VOLUME
 * local broadcast. The broadcast carries the error flag and an int VOLUME_VALUE_INTENT.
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
import org.jupnp.support.renderingcontrol.callback.GetVolume;

public class GetVolumeCallback extends GetVolume {

    private static final String TAG = AppConstants.APP_TAG + GetVolumeCallback.class.getSimpleName();

    public GetVolumeCallback(Service service) {
        super(service);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, "Error: " + defaultMsg);
        // -1 stands for no reading. A successful reading goes out unchanged with the error flag
        // false; for example, 35 is sent as 35.
        sendBroadcastCommand(true, -1);
    }

    @Override
    public void received(ActionInvocation actionInvocation, int currentVolume) {
        sendBroadcastCommand(false, currentVolume);
    }

    /**
     * Both outcomes build the same intent shape, so a receiver can always read both extras.
     */
    private void sendBroadcastCommand(boolean isError,int currentVolume){
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_GET_VOLUME);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT,isError);
        intent.putExtra(IntentKeys.VOLUME_VALUE_INTENT,currentVolume);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }
}
