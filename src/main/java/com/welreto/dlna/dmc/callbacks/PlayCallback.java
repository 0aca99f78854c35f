/*
 * Sends AVTransport Play and reports the result as an ON_PLAY_ACTION local broadcast. The two
 * flags given at construction, isSelectedFromList and isBitPlayList, are echoed unchanged in the
 * broadcast on both success and failure. This lets the receiver tell which flow issued this Play
 * without keeping its own state.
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
import org.jupnp.support.avtransport.callback.Play;

public class PlayCallback extends Play {

    private static final String TAG = AppConstants.APP_TAG + PlayCallback.class.getSimpleName();
    /**
     * Both fields are set once in the constructor and read only by sendBroadcastCommand.
     */
    private boolean isSelectedFromList;
    private boolean isBitPlayList;

    public PlayCallback(Service localService, boolean isSelectedFromList, boolean isBitPlayList) {
        super(localService);
        this.isBitPlayList = isBitPlayList;
        this.isSelectedFromList = isSelectedFromList;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        // operation can be null when no response arrived, so its details are read only when it is
        // present. The error broadcast is sent in both cases.
        if (operation != null)
            Log.e(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation.getResponseDetails() + " | " + operation.getStatusMessage() + "], defaultMsg = [" + defaultMsg + "]");
        sendBroadcastCommand(true);
    }

    @Override
    public void success(ActionInvocation invocation) {
        Log.d(TAG, "success() called with: invocation = [" + invocation + "]");
        sendBroadcastCommand(false);
    }

    /**
     * For example, a failed Play started from a list selection broadcasts error true,
     * selected-from-list true, and the stored isBitPlayList value.
     */
    private void sendBroadcastCommand(boolean isError) {
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_PLAY_ACTION);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT, isError);
        intent.putExtra(IntentKeys.IS_SELECTED_FROM_LIST_INTENT, isSelectedFromList);
        intent.putExtra(IntentKeys.IS_BIT_PLAY_LIST_INTENT, isBitPlayList);
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }

}
