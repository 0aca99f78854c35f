/*
 * Stand-in for the Android glue of the UPnP library the app was written against, which no
 * registry serves: an Android service that runs a jUPnP UpnpService while it is bound.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected UpnpBinder binder = new UpnpBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(new Configuration());
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class UpnpBinder extends android.os.Binder implements AndroidUpnpService {

        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }

    /**
     * jUPnP's default configuration refuses the Android runtime; this one skips that check and
     * talks HTTP through Jetty's client.
     */
    public static class Configuration extends DefaultUpnpServiceConfiguration {

        public Configuration() {
            super(0, 0, false);
        }

        @Override
        public StreamClient createStreamClient() {
            return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                    new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
        }
    }
}
