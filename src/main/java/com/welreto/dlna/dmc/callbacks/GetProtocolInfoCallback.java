/*
 * Requests a ConnectionManager's sink and source protocol lists through jupnp's GetProtocolInfo.
 * Both handlers are empty, so neither the lists nor any error reach the rest of the app, not even
 * the log.
 */
package com.welreto.dlna.dmc.callbacks;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;

public class GetProtocolInfoCallback extends GetProtocolInfo {
    /**
     * Unlike the AVTransport callbacks here, this base class also takes the ControlPoint along
     * with the service.
     */
    public GetProtocolInfoCallback(Service service, ControlPoint controlPoint) {
        super(service, controlPoint);
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {

    }

    @Override
    public void received(ActionInvocation actionInvocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
    }
}
