/*
 * Loads a media URI and its metadata into a renderer with AVTransport SetAVTransportURI, and
 * announces the result as an ON_SET_URI_ACTION local broadcast. The item position and
 * isBitPlayList flag given at construction come back in that broadcast on both success and
 * failure. A receiver can therefore match the outcome to the item that was loaded.
 */
package com.welreto.dlna.dmc.callbacks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welreto.WelreTo;
import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.models.CurrentMedia;
import com.welreto.utils.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;

public class SetAVTransportURIActionCallback extends SetAVTransportURI {

    private static final String TAG = AppConstants.APP_TAG + SetAVTransportURIActionCallback.class.getSimpleName();
    /**
     * The -1 initializer is always replaced by the constructor argument, so -1 reaches receivers
     * only if a caller passes it.
     */
    private int currentItemPosition = -1;
    private boolean isBitPlayList;

    public SetAVTransportURIActionCallback(final Service service, CurrentMedia currentMedia, int currentItemPosition, boolean isBitPlayList) {
        // currentMedia is dereferenced inside the super call, so a null argument throws before any
        // field is assigned.
        super(service, currentMedia.getUriString(), currentMedia.getMetaData());
        this.currentItemPosition = currentItemPosition;
        this.isBitPlayList = isBitPlayList;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        // operation can be null when no response came back, so details are logged only when it
        // exists. The failure broadcast is sent regardless.
        if (operation != null)
            Log.e(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation.getResponseDetails() + " | " + operation.getStatusMessage() + "], defaultMsg = [" + defaultMsg + "]");
        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        // The base handler runs first, then the log line, then the broadcast.
        super.success(invocation);
        Log.d(TAG, "success() called with: invocation = [" + invocation + "]");
        sendBroadcastCommand(false);
    }

    private void sendBroadcastCommand(boolean isError){
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_SET_URI_ACTION);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT,isError);
        intent.putExtra(IntentKeys.CURRENT_ITEM_POSITION_INTENT,currentItemPosition);
        intent.putExtra(IntentKeys.IS_BIT_PLAY_LIST_INTENT,isBitPlayList);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }
}
