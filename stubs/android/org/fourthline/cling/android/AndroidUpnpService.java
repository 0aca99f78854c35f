/*
 * Stand-in for the Android glue of the UPnP library the app was written against, which no
 * registry serves: the binder interface of AndroidUpnpServiceImpl, over jUPnP.
 */
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Cling's interface also has get() and getConfiguration(); this one has neither.
 */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
