/*
 * Builds a local UPnP MediaServer device with a ContentDirectory service and starts an HTTP
 * server, all inside the constructor. The device is named from the configured device name plus the
 * phone model, and the manufacturer comes from Build. Each failure is logged or printed instead of
 * thrown, leaving the matching field null. getDevice hands out the built device, getAddress
 * combines the phone's host address with the port actually bound, and stopServer stops only the
 * HTTP server, not the UPnP device.
 */
package com.welreto.dlna.dms;

import android.os.Build;

import com.welreto.constants.AppConstants;
import com.welreto.dlna.util.UpnpUtil;
import com.welreto.manager.SettingsManager;
import com.welreto.utils.Log;

import java.io.IOException;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

/**
 * Builds a local UPnP MediaServer (version 1) device with a ContentDirectory service, and an HTTP
 * server on a free port that the system chooses.
 */
public class MediaServer {

    private static final String TAG = AppConstants.APP_TAG + MediaServer.class.getSimpleName();

    private static final int VERSION = 1;
    private static final String DMS_DESCRIPTION = "MSI MediaServer";
    private int port;

    private UDN udn;
    private LocalDevice localDevice;
    private HttpServer httpServer;

    public MediaServer() {
        // Port 0 lets the system choose a free port when the HTTP server starts; port then holds
        // that port for the life of this object.
        port = 0;

        // The device type string comes from AppConstants and the version is fixed at 1.
        DeviceType type = new UDADeviceType(AppConstants.MEDIA_SERVER_DEVICE_TYPE, VERSION);

        DeviceDetails details = new DeviceDetails(
                SettingsManager.getInstance().getDeviceName() + " (" + Build.MODEL + ")",
                new ManufacturerDetails(Build.MANUFACTURER),
                new ModelDetails(Build.MODEL, DMS_DESCRIPTION));

        // Service metadata is read from the annotations on AbstractContentDirectoryService, while
        // the manager set below creates the service object from ContentDirectoryService.
        LocalService service = new AnnotationLocalServiceBinder().read(
                AbstractContentDirectoryService.class);

        // If binding gave no service, udn, localDevice and httpServer all stay null, getDevice
        // returns null and port stays 0.
        if (service != null) {
            service.setManager(new DefaultServiceManager(
                    service, ContentDirectoryService.class
            ));

            udn = UpnpUtil.uniqueSystemIdentifier("msidms");

            // On a ValidationException localDevice stays null, but the HTTP server is still
            // started.
            try {
                localDevice = new LocalDevice(
                        new DeviceIdentity(udn), type, details, service
                );
            } catch (ValidationException e) {
                e.printStackTrace();
            }

            try {
                httpServer = new HttpServer(port);
                // Reads back the real port, because the 0 passed in only asks the system to choose
                // one.
                port = httpServer.getListeningPort();
            } catch (IOException ioe) {
                // On failure httpServer stays null and port stays 0, so getAddress then returns
                // the host followed by ":0".
                Log.e(TAG, "Couldn't start server:\n" + ioe);
            }
        }
    }

    /**
     * For host H and a bound port of 8123 this returns "H:8123"; there's no scheme or path.
     */
    public String getAddress(){
        String host = SettingsManager.getInstance().getPhoneHostAddress();
        return host + ":" + port;

    }

    public void stopServer(){
        Log.d(TAG, "stopServer() called");
        // The null check covers a server that failed to start or was never built.
        if (httpServer != null) {
            Log.d(TAG, "stopServer() will stop server");
            httpServer.stop();
        }
    }

    public LocalDevice getDevice() {
        return localDevice;
    }
}
