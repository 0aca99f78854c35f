/*
 * Asks a renderer's AVTransport for its current transport state and relays the outcome as an
 * ON_GET_TRANSPORT_STATE local broadcast. jupnp calls either received or failure, and both funnel
 * into sendBroadcastCommand. That method always sets IS_ERROR_INTENT and a TRANSPORT_STATE_INTENT
 * extra, and the state is null whenever the error flag is true. Receivers should check the flag
 * before reading the state.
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
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

public class GetTransportInfoCallback extends GetTransportInfo {

    private static final String TAG = AppConstants.APP_TAG + GetTransportInfoCallback.class.getSimpleName();

    public GetTransportInfoCallback(Service service) {
        super(service);
    }

    @Override
    public void received(ActionInvocation invocation, final TransportInfo transportInfo) {
        Log.d(TAG, "received() called with: invocation = [" + invocation + "], transportInfo = [" + transportInfo + "]");
        // A null reply is handled like a failure: the error flag is true and no state is sent.
        if (transportInfo == null)
            sendBroadcastCommand(true, null);
        else {
            // For example, a renderer that is playing yields TransportState.PLAYING, which is sent
            // with the error flag false.
            TransportState currentTransportState = transportInfo.getCurrentTransportState();
            sendBroadcastCommand(false, currentTransportState);
        }
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.d(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
        sendBroadcastCommand(true, null);
    }

    private void sendBroadcastCommand(boolean isError, TransportState currentTransportState) {
        Intent intent = new Intent();
        intent.setAction(IntentKeys.ON_GET_TRANSPORT_STATE);
        intent.putExtra(IntentKeys.IS_ERROR_INTENT, isError);
        // TransportState is an enum and therefore Serializable, so this call resolves to
        // putExtra's Serializable overload. A null state still sets the key, with a null value.
        intent.putExtra(IntentKeys.TRANSPORT_STATE_INTENT, currentTransportState);
        // LocalBroadcastManager delivers only within this process, to receivers registered on the
        // same manager, which is obtained here through WelreTo's application context.
        LocalBroadcastManager.getInstance(WelreTo.getAppContext()).sendBroadcast(intent);
    }
}
