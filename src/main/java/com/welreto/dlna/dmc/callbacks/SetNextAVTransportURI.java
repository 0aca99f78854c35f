/*
 * Is a jUPnP ActionCallback whose constructor builds the invocation and sets its three inputs.
 * Once the callback is run against the control point, jUPnP calls success or failure with the
 * result.
 */
package com.welreto.dlna.dmc.callbacks;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * AVTransport SetNextAVTransportURI on instance 0: queues the URI and metadata the renderer plays
 * after the current one. The outcome is only logged; callers override success and failure.
 * The service must offer the action, otherwise building the invocation throws.
 */
@SuppressWarnings("rawtypes")
public class SetNextAVTransportURI extends ActionCallback {

    private static final String TAG = AppConstants.APP_TAG + SetNextAVTransportURI.class.getSimpleName();

    /**
     * Needed because the raw Service makes the ActionInvocation constructor an unchecked call.
     */
    @SuppressWarnings("unchecked")
    public SetNextAVTransportURI(Service service, String uri, String metadata) {
        super(new ActionInvocation(service.getAction("SetNextAVTransportURI")));
        // Instance 0 is the renderer's single AVTransport instance; the id is fixed and never
        // taken from the caller.
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        getActionInvocation().setInput("NextURI", uri);
        // The metadata string is passed through as given; null or empty text is not replaced here.
        getActionInvocation().setInput("NextURIMetaData", metadata);
    }

    @Override
    public void success(ActionInvocation invocation) {
        Log.d(TAG, "success() called with: invocation = [" + invocation + "]");
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
    }
}
