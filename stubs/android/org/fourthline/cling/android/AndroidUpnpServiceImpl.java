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
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected UpnpBinder binder = new UpnpBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts jUPnP's plain router, without the Wi-Fi multicast lock and network-change
        // handling that Cling's Android service sets up through its AndroidRouter.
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

    /**
     * Cling's binder also gives get() and getConfiguration(); this one gives only the registry and
     * the control point.
     */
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
     * talks HTTP through Jetty's client. Its HTTP server is a Jetty server of its own, since
     * jUPnP's shared Jetty container opens no port and keeps its first servlet for the JVM.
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

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(),
                    networkAddressFactory.getStreamListenPort()));
        }
    }

    static class JettyContainer implements ServletContainerAdapter {

        private final Server server = new Server();

        public void setExecutorService(ExecutorService executorService) {
        }

        public int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        public void registerServlet(String contextPath, Servlet servlet) {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            handler.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            handler.addServlet(holder, "/*");
            server.setHandler(handler);
        }

        public void startIfNotRunning() {
            try {
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void stopIfRunning() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
