/*
 * Drives the app under Robolectric next to a real box process on the network. Each instance
 * registers the four services' binders up front but creates a service only on its first use
 * through service(), keeping creation order so stop() can tear down in reverse. Activities form a
 * stack whose last controller is the current screen. Callers set Wi-Fi before launch(), because
 * sticky broadcasts reach receivers that register later, then call runUntil, which repeats step()
 * to run the looper and follow started activities and services. The box process and its folders
 * are static: every instance shares them, and a box is reused while its firmware matches.
 */
package com.welreto;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.welreto.dlna.device_connection.WiFiConnectionService;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.notification_bar.PlayerService;
import com.welreto.ui.activities.SplashActivity;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, shared by the tests and the start command: it plays what
 * Android does around the app. It creates the app's services and hands their binders to
 * bindService, sets the phone's Wi-Fi state with its sticky broadcasts, grants the storage
 * permission, starts the activities the app asks for, runs the main looper while the network
 * works, and starts the stand-in box as its own process in the box's network namespace.
 */
public class AndroidHost {

    /**
     * The SSID is wrapped in double quotes, the form WifiInfo.getSSID returns for a named network;
     * setWifi hands it to the shadow unchanged.
     */
    public static final String SSID = "\"welreTo\"";
    /**
     * The running box process, or null after stopBox or killBox; startBox reuses it only while it
     * is alive and was started with the same firmware.
     */
    private static Process box;
    /**
     * The firmware the current box was started with, compared by startBox; stopping does not clear
     * it, but a null box already forces a restart.
     */
    private static String boxFirmware;
    /**
     * Receives the box's merged stdout and stderr; boxOutput reads it for startBox's failure
     * message.
     */
    private static File boxLog;
    /**
     * A temporary folder passed as --media, made anew with three WAV files on each real start.
     */
    static File boxMedia;
    /**
     * A folder passed as --files; resetBoxFiles walks it, so it can run only after a startBox has
     * set it.
     */
    static File boxFiles;

    static {
        // Stops the box when the JVM exits, so its process does not outlive the run even if no
        // test calls stopBox.
        Runtime.getRuntime().addShutdownHook(new Thread(AndroidHost::stopBox));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, in the order prepare registered them; step looks up a started
     * service here by class name.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Controllers whose onCreate has run, in creation order, so stop destroys the last created
     * first and never destroys a service twice.
     */
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    /**
     * Every activity shown, oldest first; the last one is the activity current refers to.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private Activity current;

    public AndroidHost() {
        // Granted up front so the app's storage checks pass without a permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // With false, unbindService does not call the connection's onServiceDisconnected, as on a
        // device where that call comes only when the service's process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The app's MediaStore queries reach MediaStoreHost; its rows are static, so they are
        // cleared to drop what an earlier host added.
        Robolectric.setupContentProvider(MediaStoreHost.class, android.provider.MediaStore.AUTHORITY);
        MediaStoreHost.rows.clear();
        // Only these four classes can be bound, started through step, or passed to service().
        prepare(AndroidUpnpServiceImpl.class);
        prepare(DMCControlService.class);
        prepare(WiFiConnectionService.class);
        prepare(PlayerService.class);
    }

    /** Builds the service and hands its binder on; it is created once the app needs it. */
    private <T extends Service> void prepare(Class<T> type) {
        // buildService makes the service object without calling onCreate. Its binder is taken now
        // so bindService can hand it out whenever the app binds, while onCreate waits for
        // service().
        ServiceController<T> controller = Robolectric.buildService(type);
        Intent intent = new Intent(app, type);
        // Any bindService with an intent for this class gets this component name and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), controller.get().onBind(intent));
        services.put(type, controller);
    }

    /**
     * Creates the service on the first request only; type must be one of the four classes prepare
     * registered, since no other class has a controller.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (!created.contains(controller)) {
            controller.create();
            created.add(controller);
        }
        return type.cast(controller.get());
    }

    /** Wi-Fi as Android reports it: off, on without a network (ssid null), or connected. */
    public void setWifi(boolean enabled, String ssid) {
        // The manager's enabled flag and connection info are set before the broadcasts, so a
        // receiver that queries WifiManager while handling them sees the new state.
        WifiManager wifiManager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        // A named network is COMPLETED; without one the supplicant is DISCONNECTED and the SSID
        // stays as the new WifiInfo has it.
        shadowOf(info).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        // The broadcast is sticky, so setWifi may come before launch: a receiver that registers
        // later still gets the last state.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        // Only an enabled radio reports a network. setWifi(true, null) sends ENABLED plus a
        // DISCONNECTED network, and setWifi(false, null) sends only DISABLED, so the earlier
        // network broadcast stays sticky.
        if (enabled) {
            boolean connected = ssid != null;
            // The arguments are the detailed state, the network type, subtype 0, available, and
            // the coarse state.
            NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        }
    }

    /**
     * The box's Wi-Fi Direct connection as Android reports it: the sticky connection broadcast with
     * the P2P network connected and the group formed (the box as group owner at its address).
     */
    public void connectWifiDirect() throws java.net.UnknownHostException {
        // Only the P2P connection broadcast is sent; the Wi-Fi broadcasts and WifiManager stay as
        // setWifi left them.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        // The group owner's address is the box's; getByName parses the numeric literal without a
        // DNS lookup.
        group.groupOwnerAddress = java.net.InetAddress.getByName("10.77.0.2");
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group));
    }

    /**
     * Launches SplashActivity as the launcher does. The services that its bindings reach are
     * created around it: the UPnP and control services before, the Wi-Fi service once it is
     * bound, so that the activity hears its first broadcasts.
     */
    public Activity launch(Intent intent) {
        // Each call goes through service(), so a second launch on the same host does not create
        // these services again.
        service(AndroidUpnpServiceImpl.class);
        service(DMCControlService.class);
        show(Robolectric.buildActivity(SplashActivity.class, intent));
        service(WiFiConnectionService.class);
        return current;
    }

    public Activity launch() {
        return launch(new Intent(app, SplashActivity.class));
    }

    /** Connects over Wi-Fi to the box that runs: launches, and runs until MainActivity shows. */
    public boolean connect() {
        setWifi(true, SSID);
        launch();
        // Needs a box started by startBox; returns false if MainActivity does not show within 40 s
        // of real time.
        return runUntil(() -> current instanceof com.welreto.ui.activities.MainActivity, 40000);
    }

    public Activity current() {
        return current;
    }

    /** The user leaves for another app and comes back: the current activity stops and starts again. */
    public void leaveAndReturn() {
        // The same instance goes through pause, stop, restart and resume, so current needs no
        // update.
        activities.get(activities.size() - 1).pause().stop().restart().resume();
    }

    /** The current activity made anew from its saved state, as after a configuration change. */
    public void recreate() {
        // recreate destroys the instance and builds a new one from its saved state; the controller
        // stays in the list and now holds the new instance.
        current = activities.get(activities.size() - 1).recreate().get();
    }

    private void show(ActivityController<? extends Activity> controller) {
        // The previous screen pauses and stops. It is destroyed here only if it has called finish;
        // otherwise it stays listed until stop() destroys it.
        if (current != null) {
            ActivityController<? extends Activity> old = activities.get(activities.size() - 1);
            old.pause().stop();
            if (current.isFinishing()) {
                old.destroy();
            }
        }
        activities.add(controller);
        // setup runs create, start and resume and makes the window visible before current points
        // at the new screen.
        current = controller.setup().get();
    }

    /**
     * One turn of Android's part: the main looper, a frame of the current screen (views that
     * animate, such as the drawer, move as they draw), and the activities and services asked for.
     */
    @SuppressWarnings("unchecked")
    public void step() {
        // Advances the main looper's clock by 100 ms and runs every task due by then; with only a
        // 20 ms sleep per step in runUntil, looper time runs ahead of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.view.View screen = current == null ? null : current.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out is not
        // drawn.
        if (screen != null && screen.getWidth() > 0 && screen.getHeight() > 0) {
            screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                    screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
        // getNextStartedActivity removes the intent it returns. An intent without a component,
        // such as the Wi-Fi settings action, is dropped here, so a caller that checks one must
        // read it before the next step.
        Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            try {
                // The component's class is loaded by name and shown as the next screen; a name
                // that does not load becomes an IllegalStateException.
                show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent started;
        // Drains every startService made since the last step; a started class that prepare did not
        // register is skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = null;
            // Matched by name, since the intent carries only the component's class name.
            for (Class<? extends Service> candidate : services.keySet()) {
                if (candidate.getName().equals(started.getComponent().getClassName())) {
                    type = candidate;
                }
            }
            if (type != null) {
                // service() creates the service first if needed; each start is delivered with
                // flags 0 and start id 1.
                service(type).onStartCommand(started, 0, 1);
            }
        }
    }

    /** Runs Android's part until the condition holds, for at most the given real time. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before any step, so one that already holds returns at once. A
        // condition that never holds, such as () -> false, just runs the host for the whole time
        // and returns false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The text rows of the lists on screen, each row's texts joined by " | ". */
    public List<String> visibleRows() {
        List<String> rows = new ArrayList<>();
        // Needs a current activity; the search starts from its window's decor view.
        collectRows(current.getWindow().getDecorView(), rows);
        return rows;
    }

    private static void collectRows(android.view.View view, List<String> rows) {
        // A hidden view and everything under it are skipped, and so is a leaf outside a list.
        if (!view.isShown() || !(view instanceof android.view.ViewGroup)) {
            return;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        // Each direct child of a RecyclerView is one row, and only its bound item views are
        // children, so rows scrolled away are absent; other groups are searched further for lists
        // deeper down.
        boolean isList = view instanceof android.support.v7.widget.RecyclerView;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (isList) {
                List<String> texts = new ArrayList<>();
                collectTexts(group.getChildAt(i), texts);
                // A row showing "Box One" and "Artist One" gives "Box One | Artist One"; a row
                // with no shown text gives "".
                rows.add(String.join(" | ", texts));
            } else {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }

    private static void collectTexts(android.view.View view, List<String> texts) {
        // Buttons are TextViews and count too; a hidden TextView adds nothing, and a shown one
        // with no text adds an empty entry.
        if (view instanceof android.widget.TextView && view.isShown()) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Destroys what was created, so that no UPnP stack outlives the run. */
    public void stop() {
        // The newest activity goes first, and all activities go before the services they may be
        // bound to.
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        for (int i = created.size() - 1; i >= 0; i--) {
            created.get(i).destroy();
        }
    }

    /**
     * Starts the stand-in box in its namespace with the given firmware version ("" for a firmware
     * without /fwver), unless it already runs with it, and waits until its HTTP API answers. Its
     * media and files folders are made anew, with a few small files.
     */
    public static synchronized void startBox(String firmware) throws Exception {
        // firmware must not be null; "" is compared like any other version.
        if (box != null && box.isAlive() && firmware.equals(boxFirmware)) {
            return;
        }
        // Any other box, alive or dead, is stopped before the new folders are made.
        stopBox();
        boxMedia = Files.createTempDirectory("box-media").toFile();
        new File(boxMedia, "Music").mkdir();
        // Two songs under Music carry artist tags and one at the top level has none; each is 4
        // seconds long.
        artist(wav(new File(boxMedia, "Music/Box One.wav"), 4), "Artist One");
        artist(wav(new File(boxMedia, "Music/Box Two.wav"), 4), "Artist Two");
        wav(new File(boxMedia, "Box Three.wav"), 4);
        boxFiles = Files.createTempDirectory("box-files").toFile();
        resetBoxFiles();
        // Without android-all, jUPnP in the box sees a plain JVM rather than Android.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .replaceAll("[^" + File.pathSeparator + "]*android-all[^" + File.pathSeparator + "]*", "");
        // A fresh log for each start; boxOutput reads it.
        boxLog = File.createTempFile("box", ".log");
        // The class path is the test's own, taken from Surefire's property when present, with
        // every entry containing android-all removed: "a.jar:android-all.jar:b.jar" becomes
        // "a.jar::b.jar". The box runs through ip netns exec in the welreto-box namespace, which
        // must exist and be enterable by this user. jUPnP is held to that namespace's welreto-box0
        // interface, and settings.json is resolved against the working directory.
        ProcessBuilder builder = new ProcessBuilder("ip", "netns", "exec", "welreto-box",
                System.getProperty("java.home") + "/bin/java", "-Dorg.jupnp.network.useInterfaces=welreto-box0",
                "-cp", classPath, "com.welreto.standin.StandInBox", "--media", boxMedia.getPath(), "--files",
                boxFiles.getPath(), "--settings", new File("stubs/box/settings.json").getAbsolutePath(),
                "--firmware", firmware);
        // stderr goes into the same log, so a startup failure's trace appears in the exception
        // below.
        box = builder.redirectErrorStream(true).redirectOutput(boxLog).start();
        // Recorded before the wait, so a later call with the same version and a live process
        // returns early.
        boxFirmware = firmware;
        // Polls every 200 ms for up to 30 s of real time; any HTTP status counts, so a firmware
        // without /fwver still passes.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (boxAnswers()) {
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("the stand-in box did not start: " + boxOutput());
    }

    /** Empties the box's files folder and puts Documents/notes.txt and readme.txt back in it. */
    public static void resetBoxFiles() throws java.io.IOException {
        // A parent path sorts before its children, so the reversed order deletes files before
        // their folders. The root itself is kept, and failed deletes are ignored.
        try (java.util.stream.Stream<java.nio.file.Path> tree = Files.walk(boxFiles.toPath())) {
            tree.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.toFile().equals(boxFiles))
                    .forEach(p -> p.toFile().delete());
        }
        new File(boxFiles, "Documents").mkdir();
        Files.write(new File(boxFiles, "Documents/notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(boxFiles, "readme.txt").toPath(), "readme".getBytes());
    }

    /** Puts two songs, a video and an image on the phone and into its MediaStore. */
    public void addPhoneMedia() throws java.io.IOException {
        // A new temporary folder on each call, so calling twice adds a second set of four rows.
        File dir = Files.createTempDirectory("phone-media").toFile();
        File one = wav(new File(dir, "one.wav"), 4);
        MediaStoreHost.add(one, "audio/wav", "Phone One", "Artist One", 4000);
        File two = wav(new File(dir, "two.wav"), 4);
        MediaStoreHost.add(two, "audio/wav", "Phone Two", "Artist Two", 4000);
        File video = new File(dir, "clip.mpeg");
        // The video and image files are zero bytes of the stated size, not decodable media; only
        // the WAV files hold sound data.
        Files.write(video.toPath(), new byte[4096]);
        MediaStoreHost.add(video, "video/mpeg", "Phone Clip", "Artist Three", 4000);
        File image = new File(dir, "my picture.png");
        Files.write(image.toPath(), new byte[512]);
        // The image row has no artist and a duration of 0.
        MediaStoreHost.add(image, "image/png", "Phone Picture", null, 0);
    }

    /** A silent WAV file of the given length: 8 kHz, 8 bit, mono. */
    static File wav(File file, int seconds) throws java.io.IOException {
        // 8000 samples per second at one byte each: 4 seconds give 32000 data bytes and a
        // 32044-byte file.
        int size = 8000 * seconds;
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, so 36 + 32000 = 32036 for 4 s. The 16-byte fmt
        // chunk holds PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1 and 8
        // bits. The sound bytes after the header stay as allocate left them, zero.
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        Files.write(file.toPath(), header.array());
        return file;
    }

    /** Names the song's artist as WAV files do, in a RIFF INFO list after the sound. */
    static void artist(File wav, String artist) throws java.io.IOException {
        // The text ends with a NUL and is padded to an even length, since RIFF chunks are
        // word-aligned. "Artist One" (10 characters) takes two NULs, giving 12 bytes; an
        // 11-character name takes one.
        byte[] name = (artist + (artist.length() % 2 == 0 ? "\0\0" : "\0")).getBytes();
        java.nio.ByteBuffer list = java.nio.ByteBuffer.allocate(20 + name.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The LIST size counts "INFO", the 8-byte IART header and the text, 4 + 8 + 12 = 24 for a
        // 10-character name, inside a 32-byte buffer.
        list.put("LIST".getBytes()).putInt(12 + name.length).put("INFOIART".getBytes()).putInt(name.length).put(name);
        Files.write(wav.toPath(), list.array(), java.nio.file.StandardOpenOption.APPEND);
    }

    /** Whether a box answers HTTP at the box's address, with any status (old firmwares lack /fwver). */
    public static boolean boxAnswers() {
        try {
            // The base URL comes from the welreto.baseUrl system property. If it is unset the URL
            // is "null/fwver", whose MalformedURLException is an IOException and so gives false.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("welreto.baseUrl") + "/fwver").openConnection();
            connection.setConnectTimeout(1000);
            // getResponseCode is -1 for a reply that is not HTTP, so only a real status line
            // counts, 404 included.
            return connection.getResponseCode() > 0;
        } catch (java.io.IOException notAnswering) {
            return false;
        }
    }

    public static synchronized void stopBox() {
        if (box != null) {
            // destroy requests a normal termination, unlike killBox's forced one; the wait is
            // capped at 10 s, after which box is cleared regardless.
            box.destroy();
            try {
                box.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            box = null;
        }
    }

    /** Cuts the box off as a power loss would: no farewell on the network, no more replies. */
    public static synchronized void killBox() throws InterruptedException {
        if (box != null) {
            // Waits without limit for the forced end, so the box no longer replies once this
            // returns.
            box.destroyForcibly().waitFor();
            box = null;
        }
    }

    /** What the stand-in box has printed so far. */
    public static String boxOutput() throws java.io.IOException {
        // Returns "" before any box has started; otherwise the whole log so far, decoded with the
        // platform charset.
        return boxLog == null ? "" : new String(Files.readAllBytes(boxLog.toPath()));
    }
}
