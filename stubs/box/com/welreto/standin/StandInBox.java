/*
 * Part of the stand-in for the WelreTo box, a device that is not rebuilt: the process that the
 * app finds by UPnP and talks to over HTTP. Arguments: --media DIR --files DIR --settings FILE
 * [--firmware VERSION] (an empty VERSION: a firmware older than /fwver, which answers 404).
 */
package com.welreto.standin;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.xml.Descriptor;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.binding.xml.UDA10DeviceDescriptorBinderImpl;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.Namespace;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.Event;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInBox {

    static Path media;
    /** The box's own address, on which the HTTP API and the media files are served. */
    static String ip;
    static int port;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        media = Paths.get(opt.get("--media")).toAbsolutePath().normalize();
        String firmware = opt.getOrDefault("--firmware", "2.0");
        new HttpApi(Paths.get(opt.get("--files")).toAbsolutePath().normalize(), Paths.get(opt.get("--settings")), firmware);

        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceImpl.Configuration() {
            // The app takes the box's host from the descriptors' URLBase, which jUPnP does not write.
            @Override
            protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
                return new UDA10DeviceDescriptorBinderImpl() {
                    @Override
                    protected void generateRoot(Namespace namespace, Device device, Document descriptor, RemoteClientInfo info) {
                        super.generateRoot(namespace, device, descriptor, info);
                        Element base = descriptor.createElementNS(Descriptor.Device.NAMESPACE_URI, "URLBase");
                        base.setTextContent("http://" + ip + ":" + port + "/");
                        descriptor.getDocumentElement().appendChild(base);
                    }
                };
            }
        });
        upnp.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(upnp::shutdown));
        ip = upnp.getRouter().getActiveStreamServers(null).get(0).getAddress().getHostAddress();
        port = upnp.getRouter().getActiveStreamServers(null).get(0).getPort();

        LocalService<Transport> transport = bind(Transport.class);
        Transport player = transport.getManager().getImplementation();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                player.tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 250, 250, TimeUnit.MILLISECONDS);

        upnp.getRegistry().addDevice(device("welreTo Server", "MediaServer", bind(Library.class)));
        upnp.getRegistry().addDevice(device("welreTo Renderer", "MediaRenderer",
                transport, bind(Volume.class), bind(ConnectionManagerService.class)));
        System.out.println("box: ready at http://" + ip + ", firmware " + firmware);
    }

    static <T> LocalService<T> bind(Class<T> type) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager<>(service, type));
        return service;
    }

    static LocalDevice device(String name, String type, LocalService<?>... services) throws Exception {
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(name.getBytes()))),
                new UDADeviceType(type, 1), new DeviceDetails(name), services);
    }

    /** RenderingControl: the Master volume, 0..100, and mute. */
    public static class Volume extends AbstractAudioRenderingControl {
        private int volume = 50;
        private boolean mute;

        /** Sends no events, so its LastChange needs no parser (jUPnP's asks for a missing schema). */
        public Volume() {
            super(new LastChange(null, new Event()));
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] {Channel.Master};
        }

        @Override
        public synchronized boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return mute;
        }

        @Override
        public synchronized void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {
            this.mute = mute;
            System.out.println("renderer: mute " + mute);
        }

        @Override
        public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public synchronized void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume)
                throws RenderingControlException {
            if (volume.getValue() > 100) {
                throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "volume " + volume);
            }
            this.volume = volume.getValue().intValue();
            System.out.println("renderer: volume " + this.volume);
        }
    }
}
