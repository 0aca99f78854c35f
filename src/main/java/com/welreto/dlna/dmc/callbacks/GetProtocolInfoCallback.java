package com.welreto.dlna.dmc.callbacks;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.connectionmanager.callback.GetProtocolInfo;
import org.fourthline.cling.support.model.ProtocolInfos;

/**
 * ConnectionManager GetProtocolInfo callback; both outcomes are ignored, with nothing logged or
 * broadcast.
 */
public class GetProtocolInfoCallback extends GetProtocolInfo {
    public GetProtocolInfoCallback(Service service, ControlPoint controlPoint) {
        super(service, controlPoint);
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {

    }

    /**
     * The sink and source protocol lists are dropped here.
     */
    @Override
    public void received(ActionInvocation actionInvocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
    }
}
