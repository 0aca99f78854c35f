package com.welreto.dlna.dmc.callbacks;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.model.PositionInfo;

/**
 * AVTransport GetPositionInfo callback; it broadcasts nothing, so listeners never hear its result.
 */
public class GetPositionInfoCallback extends GetPositionInfo {

    private static final String TAG = AppConstants.APP_TAG + GetPositionInfoCallback.class.getSimpleName();

    public GetPositionInfoCallback(Service service) {
        super(service);
    }

    @Override
    public void received(ActionInvocation invocation, PositionInfo positionInfo) {

    }

    /**
     * Errors go to the log only.
     */
    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, "Error: " + defaultMsg);
    }
}
