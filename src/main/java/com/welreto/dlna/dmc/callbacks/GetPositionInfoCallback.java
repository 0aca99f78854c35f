/*
 * Runs the AVTransport GetPositionInfo action through jupnp's callback base class. The returned
 * PositionInfo is dropped and failures only reach the error log, so nothing else in the app learns
 * the playback position from here.
 */
package com.welreto.dlna.dmc.callbacks;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.model.PositionInfo;

public class GetPositionInfoCallback extends GetPositionInfo {

    private static final String TAG = AppConstants.APP_TAG + GetPositionInfoCallback.class.getSimpleName();

    public GetPositionInfoCallback(Service service) {
        super(service);
    }

    /**
     * The empty body means a successful reply has no effect beyond completing the action.
     */
    @Override
    public void received(ActionInvocation invocation, PositionInfo positionInfo) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, "Error: " + defaultMsg);
    }
}
