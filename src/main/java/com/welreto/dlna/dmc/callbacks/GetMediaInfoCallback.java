/*
 * Runs the AVTransport GetMediaInfo action through jupnp's callback base class. The received
 * MediaInfo is discarded and a failure is only logged, so callers get no broadcast or state change
 * either way.
 */
package com.welreto.dlna.dmc.callbacks;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.model.MediaInfo;

public class GetMediaInfoCallback extends GetMediaInfo{
    private static final String TAG = AppConstants.APP_TAG + GetMediaInfoCallback.class.getSimpleName();

    public GetMediaInfoCallback(Service service) {
        super(service);
    }

    @Override
    public void received(ActionInvocation invocation, MediaInfo mediaInfo) {

    }


    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        // defaultMsg is the summary text the library supplies for the failed invocation.
        Log.e(TAG, "Error: " + defaultMsg);
    }
}
