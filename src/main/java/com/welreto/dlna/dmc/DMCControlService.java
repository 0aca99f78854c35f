/*
 * Controls a remote UPnP media renderer through the jUPnP control point and browses two
 * ContentDirectory servers, one on the remote device and one on the phone, from inside a bound
 * Android service. Clients get the instance through DMCControlBinder, register listener
 * interfaces, and call the play, URI, seek, volume and browse methods, which queue asynchronous
 * actions and return at once. Player and volume results come back as local broadcasts handled by
 * PlayerResponseLocalReceiver, which chains SetAVTransportURI into Play, rebuilds currentPlaylist,
 * runs retries, holds the Wi-Fi lock and tells listeners. AVTransport LastChange events from a
 * GENA subscription are parsed on a dedicated HandlerThread, which reports progress and schedules
 * playNext when a track ends. Fields such as currentMedia, currentPlaylist,
 * currentPlayingItemPosition, currentPlayMode and canSkipToNext tie these paths together.
 */
package com.welreto.dlna.dmc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.dlna.dmc.callbacks.GetTransportInfoCallback;
import com.welreto.dlna.dmc.callbacks.GetVolumeCallback;
import com.welreto.dlna.dmc.callbacks.NextCallback;
import com.welreto.dlna.dmc.callbacks.PauseCallback;
import com.welreto.dlna.dmc.callbacks.PlayCallback;
import com.welreto.dlna.dmc.callbacks.SeekCallback;
import com.welreto.dlna.dmc.callbacks.SetAVTransportURIActionCallback;
import com.welreto.dlna.dmc.callbacks.SetNextAVTransportURI;
import com.welreto.dlna.dmc.callbacks.SetVolumeCallback;
import com.welreto.dlna.dmc.callbacks.StopReplayCallback;
import com.welreto.dlna.dmc.interfaces.ILoadingState;
import com.welreto.dlna.dmc.interfaces.IMediaBrowseUpdate;
import com.welreto.dlna.dmc.interfaces.IMetadataUpdate;
import com.welreto.dlna.dmc.interfaces.IPlayerResponse;
import com.welreto.dlna.dmc.interfaces.IRenderingControlUpdate;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.dlna.dmp.DeviceItem;
import com.welreto.dlna.dms.ContentBrowseActionCallback;
import com.welreto.manager.SettingsManager;
import com.welreto.models.CurrentMedia;
import com.welreto.utils.AppUtils;
import com.welreto.utils.Log;
import com.welreto.utils.MediaSubtype;
import com.welreto.utils.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;

/**
 * Implements IMediaBrowseUpdate so it can pass itself to ContentBrowseActionCallback, keep each
 * browse result and then forward it to its own browse listeners.
 */
public class DMCControlService extends Service implements IMediaBrowseUpdate {

    private static final String TAG = AppConstants.APP_TAG + DMCControlService.class.getSimpleName();

    /**
     * Returned by onBind; its getService hands back this instance, so clients in the same process
     * call the public methods directly.
     */
    private final IBinder mBinder = new DMCControlBinder();
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; the action methods
     * check it and its control point for null and do nothing when either is missing.
     */
    private AndroidUpnpService uPnPService;
    private Device remoteServerDevice; //device used to browse;
    private Device localServerDevice;
    private Device remoteRendererDevice; //device used to play remote files (ex: WelreTo device)
    /**
     * Replaced by reference with each successful remote browse result in onMediaBrowseUpdate, and
     * copied into currentPlaylist when a play picked from the remote list succeeds.
     */
    private ArrayList<ContentItem> bitPlayContentList; //Content loaded from WelreTo device
    /**
     * Browse path as container ids, root first; onMediaBrowseUpdate appends a browsed id when it
     * is absent, and refreshFolder and upFolder read its tail to choose what to browse.
     */
    private ArrayList<String> bitPlayContainerSelectedList; //will get the WelreTo containers ids in order to pass them for the browse action (needed for the back button)
    private ArrayList<ContentItem> phoneContentList;//Content loaded from Phone
    private ArrayList<String> phoneContainerSelectedList;//will get the Phone containers ids in order to pass them for the browse action (needed for the back button)


    /**
     * Monitor that stop waits on and that the ON_STOP_ACTION branch of the receiver notifies.
     */
    private final Object waitForStopEvent = new Object();
    /**
     * Length in milliseconds of the wait loop in stop, also used as the timeout of each wait call
     * inside it.
     */
    private static final long WAIT_TIME = 2000; //in ms
    /**
     * Background thread whose looper backs parseHandler, so ParseAvTransportRunnable parses
     * LastChange events off the main thread; quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Looper serviceLooper;
    private Handler parseHandler;
    /**
     * Guards setSubscriber against subscribing twice; set right after the subscription is queued
     * and cleared only by shutdownAvTransportCallback or setAvSubscriptionSet.
     */
    private boolean isAvSubscriptionSet = false;
    private SubscriptionCallback avTransportCallback;
    /**
     * Last transport state seen, written by the ON_GET_TRANSPORT_STATE branch on the main thread
     * and by ParseAvTransportRunnable on the parse thread; read by shouldSkipToNext and
     * getCurrentTransportState.
     */
    private TransportState transportState;
    /**
     * New object built from the media last passed to setURIMedia; retryPlaying re-sends it,
     * setCurrentPlayMode checks its media type, and the parse runnable reports its title, artist
     * and album. Cleared when retries run out.
     */
    private CurrentMedia currentMedia; //very important, this is what we set as URI for remoteRenderer

    //Listeners
    private PlayerResponseLocalReceiver playerResponseLocalReceiver;
    private List<IPlayerResponse> mPlayerCommandsListeners = new ArrayList<>();
    private List<ILoadingState> mLoadingStateListeners = new ArrayList<>();
    /**
     * Copy-on-write because ParseAvTransportRunnable iterates it on the parse thread while clients
     * register and unregister from other threads; each loop walks a snapshot.
     */
    private List<IMetadataUpdate> mMetadataUpdateListeners = new CopyOnWriteArrayList<>();
    private List<IMediaBrowseUpdate> mMediaBrowseListeners = new ArrayList<>();
    /**
     * Copy-on-write for the same reason: setCurrentPlayMode, which iterates it, is also called
     * from the parse thread.
     */
    private List<IRenderingControlUpdate> mRenderingControlListeners = new CopyOnWriteArrayList<>();


    /**
     * Index into currentPlaylist of the item whose URI was last set, taken from the
     * ON_SET_URI_ACTION extra; while it is -1, playNext and playPrevious do nothing.
     */
    private int currentPlayingItemPosition = -1;
    /**
     * True when the last URI sent was taken from currentPlaylist by playNext or playPrevious, and
     * false when it came through setURIMedia alone, as a pick from a browsed list does.
     */
    private boolean isUriFromPlaylist = false;
    /**
     * Source that currentPlaylist was last filled from; playNext and playPrevious pass BIT_PLAY on
     * as the isBitPlay flag, so the next URI and play keep the same source.
     */
    enum CurrentPlayingDevice {
        BIT_PLAY,
        PHONE,
        NONE
    }
    private CurrentPlayingDevice currentPlayingDevice = CurrentPlayingDevice.NONE;
    /**
     * List that next, previous, repeat and shuffle index into; refilled from a browse list only
     * when a play marked as selected from a list succeeds, and it may hold containers, which
     * getItem treats as unplayable.
     */
    private ArrayList<ContentItem> currentPlaylist;
    /**
     * Last level read from the renderer; -1 until the first successful ON_GET_VOLUME, and
     * getVolumeFromCommand treats -1 as unknown.
     */
    private int currentVolume = -1;
    /**
     * Drives getNextItem; setCurrentPlayMode keeps it NORMAL unless currentMedia is music or
     * video.
     */
    private PlayMode currentPlayMode = PlayMode.NORMAL;



    private WifiManager wifiManager;
    /**
     * Created without reference counting in onCreate, acquired on each successful play and
     * released on pause and in onDestroy.
     */
    private WifiManager.WifiLock lock;

    /* waits PLAY_DELAY amount of time until it skips for next song when the current song is near end
    */
    private static final long PLAY_DELAY = 1750;
    /**
     * False while an automatic skip is pending, so more near-end events during PLAY_DELAY schedule
     * no extra playNext; set back to true when a play succeeds, Play can't be queued, the URI
     * fails, playNext returns false or retries run out.
     */
    private AtomicBoolean canSkipToNext = new AtomicBoolean(true);//to control QUICK sequential playNext() calls




    /* to be notified of service status changes */
    private ServiceConnection upnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the UPnP service and at once tries to subscribe to AVTransport events;
            // setSubscriber does nothing yet if no renderer has been set.
            uPnPService = (AndroidUpnpService) service;
            setSubscriber();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG,"onServiceDisconnected() called with: name = [" + className + "]");
            uPnPService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // This will start the UPnP service if not already started:
        Intent intent = new Intent(getApplicationContext(), AndroidUpnpServiceImpl.class);
        // Binds on the application context with BIND_AUTO_CREATE; uPnPService is filled only later
        // in onServiceConnected, so action methods called before that send nothing.
        getApplicationContext().bindService(intent, upnpServiceConnection, Context.BIND_AUTO_CREATE);

        // Registers for the nine result actions handled by PlayerResponseLocalReceiver;
        // unregistered in onDestroy.
        playerResponseLocalReceiver = new PlayerResponseLocalReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentKeys.ON_PLAY_ACTION);
        filter.addAction(IntentKeys.ON_PAUSE_ACTION);
        filter.addAction(IntentKeys.ON_SET_URI_ACTION);
        filter.addAction(IntentKeys.ON_SET_MEDIA_CURSOR_POSITION_ACTION);
        filter.addAction(IntentKeys.ON_GET_VOLUME);
        filter.addAction(IntentKeys.ON_SET_VOLUME);
        filter.addAction(IntentKeys.ON_GET_TRANSPORT_STATE);
        filter.addAction(IntentKeys.ON_NEXT_ACTION);
        filter.addAction(IntentKeys.ON_STOP_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(playerResponseLocalReceiver, filter);

        // Browse paths start empty, which refreshFolder and upFolder treat as being at the root.
        bitPlayContentList = new ArrayList<>();
        bitPlayContainerSelectedList = new ArrayList<>();
        phoneContentList = new ArrayList<>();
        phoneContainerSelectedList = new ArrayList<>();
        currentPlaylist = new ArrayList<>();

        // Dedicated looper thread at foreground priority; parseHandler posts each
        // ParseAvTransportRunnable onto it.
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();
        serviceLooper = handlerThread.getLooper();
        parseHandler = new Handler(serviceLooper);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
        lock.setReferenceCounted(false);
    }


    /**
     * Ends the GENA subscription if there is one and clears the flag, so a later setSubscriber
     * call can subscribe again.
     */
    public void shutdownAvTransportCallback() {
        Log.d(TAG, "shutdownAvTransportCallback() called");
        if (avTransportCallback != null) {
            avTransportCallback.end();
            avTransportCallback = null;
        }
        isAvSubscriptionSet = false;
    }

    /**
     * Swaps in fresh empty lists; lists handed out earlier by the getters keep their old contents.
     */
    public void resetData() {
        bitPlayContentList = new ArrayList<>();
        bitPlayContainerSelectedList = new ArrayList<>();
        phoneContentList = new ArrayList<>();
        phoneContainerSelectedList = new ArrayList<>();
        currentPlaylist = new ArrayList<>();
    }


    @Override
    public void onDestroy() {
        // Stop goes first because it needs uPnPService, which is unbound and cleared below.
        stop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(playerResponseLocalReceiver);
        shutdownAvTransportCallback();

        phoneContentList = null;
        bitPlayContentList = null;
        getApplicationContext().unbindService(upnpServiceConnection);
        uPnPService = null;
        if (lock != null) {
            lock.release();
        }

        parseHandler.removeCallbacks(null);
        if (handlerThread!= null) {
            handlerThread.quit();
            handlerThread = null;
        }
        serviceLooper = null;

        Log.d(TAG, "onDestroy() called");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * A null DeviceItem is ignored, so the device chosen before stays in place; the two setters
     * below follow the same rule.
     */
    public void setRemoteServerDevice(DeviceItem deviceItem) {
        if (deviceItem != null) {
            remoteServerDevice = deviceItem.getDevice();
        }
    }

    public void setLocalServerDevice(DeviceItem deviceItem) {
        if (deviceItem != null) {
            localServerDevice = deviceItem.getDevice();
        }
    }

    public void setRemoteRendererDevice(DeviceItem device) {
        if (device != null) {
            remoteRendererDevice = device.getDevice();
        }
    }

    /**
     * Sets only the flag that setSubscriber checks, without touching avTransportCallback.
     */
    public void setAvSubscriptionSet(boolean avSubscriptionSet) {
        isAvSubscriptionSet = avSubscriptionSet;
    }

    /**
     * Shows the loading state; the result handler of each action that calls it is expected to end
     * it through hideLoadingView.
     */
    private void startLoadingView() {
        for(ILoadingState iLoadingState : mLoadingStateListeners) {
            iLoadingState.onLoadingStarted();
        }
    }

    private void hideLoadingView() {
        for(ILoadingState iLoadingState : mLoadingStateListeners) {
            iLoadingState.onLoadingFinished();
        }
    }

    /**
     * play() will send command to remote DMR device to start playing; returns "true" when the command was sent
     */
    public boolean play(boolean selectedFromList, boolean isBitPlay) {
        Log.d(TAG, "play() called with: isSelectedFromList = [" + selectedFromList + "], isBitPlayList = [" + isBitPlay + "]");
        boolean played = false;
        // Returns false without sending when the renderer, the UPnP service or its control point
        // is missing, or the renderer has no AVTransport service; true only means Play was queued,
        // and the outcome arrives in the ON_PLAY_ACTION branch.
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            if (service != null) {
                startLoadingView();
                // The ON_PLAY_ACTION branch reads the matching IS_SELECTED_FROM_LIST_INTENT and
                // IS_BIT_PLAY_LIST_INTENT extras to decide whether to rebuild currentPlaylist and
                // from which list.
                uPnPService.getControlPoint().execute(new PlayCallback(service, selectedFromList, isBitPlay));
                played = true;
            }
        }

        return played;
    }

    /**
     * pause() will send command to remote DMR device to pause the currently playing media
     */
    public void pause() {
        // Shows loading and queues Pause; the ON_PAUSE_ACTION branch hides loading, tells
        // listeners and releases the Wi-Fi lock.
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            if (service != null) {
                startLoadingView();
                uPnPService.getControlPoint().execute(new PauseCallback(service));
            }
        }
    }


    /**
     * Queues Stop and then blocks the calling thread in timed waits on waitForStopEvent, which the
     * ON_STOP_ACTION branch notifies; onDestroy and onTaskRemoved call it.
     */
    public void stop() {
        Log.d(TAG, "stop() called");
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            if (service != null) {
                uPnPService.getControlPoint().execute(new StopReplayCallback(service));
                // The loop keeps waiting until WAIT_TIME milliseconds have passed since Stop was
                // queued, waiting again after each wake-up or interruption.
                long start = System.currentTimeMillis();
                while (System.currentTimeMillis() - start < WAIT_TIME) {
                    try {
                        synchronized (waitForStopEvent) {
                            waitForStopEvent.wait(WAIT_TIME);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Queues GetTransportInfo; the ON_GET_TRANSPORT_STATE branch stores the reply and tells
     * metadata listeners.
     */
    public void getTransportState() {
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            if (service != null) {
                uPnPService.getControlPoint().execute(new GetTransportInfoCallback(service));
            }
        }
    }


    /* setURIMedia(uri, metadata) will send command to remote DMR device; will return "true" when the command was sent
       */
    public boolean setURIMedia(CurrentMedia currentMedia, int itemPosition, boolean bitPlayList) {
        Log.d(TAG, "setURIMedia() called with: currentMedia = [" + currentMedia + "], currentItemPosition = [" + itemPosition + "], isBitPlay = [" + bitPlayList + "]");
        boolean uriSet = false;
        // A null media sends nothing and returns false.
        if (currentMedia == null) {
            Log.d(TAG, "setURIMedia() called with: null currentMedia");
        } else {
            // Stored even when no renderer is available, so retryPlaying and the play-mode check
            // work on the media last requested.
            this.currentMedia = new CurrentMedia(currentMedia.getUriString(), currentMedia.getMetaData(), currentMedia.getMediaType(), currentMedia.getMediaSubtype());

            if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
                org.jupnp.model.meta.Service localService = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
                if (localService != null) {
                    startLoadingView();
                    SetAVTransportURIActionCallback uriActionCallback = new SetAVTransportURIActionCallback(localService, currentMedia, itemPosition, bitPlayList);
                    // Reset before queuing; playNext and playPrevious overwrite it with their own
                    // result after this method returns, and ON_SET_URI_ACTION reads it later.
                    isUriFromPlaylist = false;
                    uPnPService.getControlPoint().execute(uriActionCallback);
                    uriSet = true;
                } else {
                    Log.e(TAG, "setURIMedia() called with: localService = [" + localService + "]");
                }
            }
        }

        return uriSet;
    }

    /* browse() will get WelreTo's content - files and folders
   */
    public void browseBitPlayFolderContent(String containerId) {
        // Sends nothing when the remote server, UPnP service or control point is missing; a null
        // or empty container id is only logged.
        if (remoteServerDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            if (TextUtils.isEmpty(containerId)) {
                Log.e(TAG, "browseBitPlayFolderContent(): empty containerId");
            } else {
                org.jupnp.model.meta.Service localService = remoteServerDevice.findService(new UDAServiceType(AppConstants.CONTENT_DIRECTORY_TYPE));
                if (localService != null) {
                    startLoadingView();
                    // Passes true as the remote flag and this service as listener, and
                    // onMediaBrowseUpdate, given isBitPlay true, stores the result in
                    // bitPlayContentList and the id in bitPlayContainerSelectedList.
                    ContentBrowseActionCallback contentBrowseActionCallback = new ContentBrowseActionCallback(localService, containerId, true, this);
                    //will return to: onMediaBrowseUpdate() callback when finished
                    uPnPService.getControlPoint().execute(contentBrowseActionCallback);
                } else {
                    Log.e(TAG, "browseBitPlayFolderContent() called with: localService = [" + localService + "]");
                }
            }
        }
    }

    /* browse() will get phone's content available for streaming - files and folders
    */
    public void browsePhoneFolderContent(String containerId) {
        // Same steps against the phone's own server, passing false so the result lands in
        // phoneContentList and phoneContainerSelectedList.
        if (localServerDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            if (TextUtils.isEmpty(containerId)) {
                Log.e(TAG, "browsePhoneFolderContent(): empty containerId");
            } else {
                org.jupnp.model.meta.Service localService = localServerDevice.findService(new UDAServiceType(AppConstants.CONTENT_DIRECTORY_TYPE));
                if (localService != null) {
                    startLoadingView();
                    ContentBrowseActionCallback contentBrowseActionCallback = new ContentBrowseActionCallback(localService, containerId, false, this);
                    //will return to: onMediaBrowseUpdate() callback when finished
                    uPnPService.getControlPoint().execute(contentBrowseActionCallback);
                } else {
                    Log.e(TAG, "browsePhoneFolderContent() called with: localService = [" + localService + "]");
                }
            }
        }
    }

    /**
     * get File/ URL Item at this position
     * @param position in list
     * @return null for folder and position not available
     */
    private ContentItem getItem(int position) {
        // Null covers a missing playlist, an index outside 0 to size-1 and a container entry; for
        // [song, folder, song], getItem(1) and getItem(3) both return null.
        ContentItem item = null;
        if (currentPlaylist == null) {
            Log.e(TAG, "No playlist selected");
        } else if (position >= 0 && position < currentPlaylist.size()){
            item = currentPlaylist.get(position);
            if (item != null && item.isContainer()) {
                //check if is not a playable item
                item = null;
            }
        }
        return item;
    }

    /**
     * Picks the position after currentPosition by currentPlayMode and pairs it with its item,
     * which is null when that slot is past the end or a container; for NORMAL at index 4 of five
     * items it returns (null, 5). Returns null only when REPEAT_ALL or SHUFFLE find no position.
     */
    private Pair<ContentItem, Integer> getNextItem(int currentPosition) {
        switch (currentPlayMode) {
            case NORMAL:
                return new Pair<>(getItem(currentPosition+1), currentPosition+1);
            // Same item again; playNext gets here only when the song has ended, because a manual
            // next in REPEAT_ONE seeks to zero instead.
            case REPEAT_ONE:
                return new Pair<>(getItem(currentPosition),currentPosition);
            case REPEAT_ALL:
                int repeatItemPosition = getRepeatAllPosition();
                if (repeatItemPosition >= 0) {
                    return new Pair<>(getItem(repeatItemPosition), repeatItemPosition);
                }
                break;
            case SHUFFLE:
                int shuffleItemPosition = getShufflePosition();
                if (shuffleItemPosition >= 0) {
                    return new Pair<>(getItem(shuffleItemPosition), shuffleItemPosition);
                }
                break;
            default:
                return new Pair<>(getItem(currentPosition+1), currentPosition+1);
        }
        return null;
    }

    /**
     * Next position for REPEAT_ALL: current+1 inside the list, and on the last entry the first
     * index getItem accepts, so [folder, song, song] at index 2 wraps to 1. Returns -1 for an
     * empty list, no current item, or no playable entry to wrap to.
     */
    private int getRepeatAllPosition() {

        if (currentPlaylist == null || currentPlaylist.size() == 0 || currentPlayingItemPosition < 0) {
            return -1;
        }

        if (currentPlayingItemPosition == currentPlaylist.size() - 1) {
            //last item from playlist
            for (int i=0;i<currentPlaylist.size();i++) {
                if (getItem(i) != null) {
                    return i;
                }
            }
        } else {
            return currentPlayingItemPosition + 1;
        }

        return -1;
    }

    /**
     * Random index that differs from the current position and holds a playable item, drawn up to
     * twice the list size, so a five-item list gets ten draws. With a single item that is the
     * current one, every draw is rejected and the current position comes back, replaying the same
     * song.
     */
    private int getShufflePosition() {
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
            return -1;
        }

        int min = 0;
        int max = currentPlaylist.size();

        Random rand = new Random();

        int counterSearch = 0;
        while (counterSearch < 2 * currentPlaylist.size()) {
            counterSearch++;
            // nextInt(max - min) + min yields min to max-1, here 0 to size-1.
            int randomNum = rand.nextInt(max - min) + min;
            if (currentPlayingItemPosition != randomNum) {
                ContentItem item = getItem(randomNum);
                if (item != null && !item.isContainer()) {
                    return randomNum;
                }
            }
        }

        return currentPlayingItemPosition; //will keep playing the same song
    }

    /**
     * Advances by building a CurrentMedia from the next item's first resource and generated DIDL
     * metadata and handing it to setURIMedia, which starts the URI-then-play chain. isSongEnded is
     * true from the end-of-track handler and false for a manual skip, and only matters in
     * REPEAT_ONE. Returns true when the REPEAT_ONE seek path runs or setURIMedia queued its
     * action.
     */
    public boolean playNext(boolean isSongEnded) {
        if (currentPlayingItemPosition == -1) {
            Log.e(TAG, "playNext() - currentPlayingItemPosition is -1");
            return false;
        }

        boolean success = false;

        if (currentPlaylist != null && currentPlaylist.size() != 0 ) {

            //is repeat one mode ? => replay
            if (currentPlayMode == PlayMode.REPEAT_ONE && !isSongEnded) {
                Log.d(TAG, "playNext() - repeat same song");
                // A manual next in REPEAT_ONE restarts the media in place without a new URI or
                // position; true is returned although a seek failure is only logged in the
                // receiver.
                setMediaCursorPosition(AppUtils.getTimeFromLong(0, true));//will set the time cursor to 0; the media will be replayed
                success = true;
            } else {
                //get next
                Pair<ContentItem, Integer> next = getNextItem(currentPlayingItemPosition);
                // A null pair or null item, as in NORMAL mode on the last entry, returns false
                // with no command sent, so playback stops at the end of the list.
                if (next != null && next.first != null) {
                    ContentItem item = next.first;
                    int position = next.second;

                    // Only the first resource is used; an item without a resource value is logged,
                    // not skipped over to a later entry.
                    if (item.getItem() != null &&
                            item.getItem().getFirstResource() != null && item.getItem().getFirstResource().getValue() != null) {

                        // Keeps the playlist's source so the ON_SET_URI_ACTION branch passes the
                        // same flag on to play.
                        boolean isBitPlay = false;
                        if (currentPlayingDevice == CurrentPlayingDevice.BIT_PLAY) {
                            isBitPlay = true;
                        }
                        // If GenerateXml throws, nothing is sent and success stays false, which
                        // the end-of-track caller turns back into canSkipToNext = true.
                        try { //need to generate XML metadata for setURIMedia()
                            CurrentMedia currentMedia = new CurrentMedia(item.getItem().getFirstResource().getValue(),
                                    new GenerateXml().generate(item),
                                    item.getMediaType(),
                                    item.getMediaSubtype());
                            success = setURIMedia(currentMedia, position, isBitPlay);
                            // Set only after setURIMedia returns, replacing the false it stored,
                            // so the later ON_SET_URI_ACTION calls play with selectedFromList
                            // false and currentPlaylist is kept.
                            isUriFromPlaylist = success;
                        } catch (Exception e) {
                            Log.e(TAG, "Couldn't generate XML for file");
                        }
                    } else {
                        Log.e(TAG, "playNext() - no resource available; " + position);
                    }
                } else {
                    Log.e(TAG, "playNext() - couldn't find next item: " + currentPlayingItemPosition + "; playlist size: " + currentPlaylist.size());
                }
            }
        } else {
            Log.e(TAG, "playNext() - No playlist available");
        }

        return success;
    }

    private void setNextMedia() {
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service localService = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));

            //get next
            Pair<ContentItem, Integer> next = getNextItem(currentPlayingItemPosition);
            if (next != null && next.first != null) {
                ContentItem item = next.first;
                int position = next.second;

                if (item.getItem() != null &&
                        item.getItem().getFirstResource() != null && item.getItem().getFirstResource().getValue() != null) {

                    CurrentMedia nextMedia = null;
                    try { //need to generate XML metadata for the next URI
                        nextMedia = new CurrentMedia(item.getItem().getFirstResource().getValue(),
                                new GenerateXml().generate(item),
                                item.getMediaType(),
                                nextMedia.getMediaSubtype());

                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't generate XML for file");
                    }

                    if (nextMedia == null) {
                        Log.e(TAG, "setNextMedia - nextMedia is null");
                    } else if (localService != null) {

                        SetNextAVTransportURI uriActionCallback = new SetNextAVTransportURI(
                                localService, currentMedia.getUriString(), currentMedia.getMetaData()) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                Log.d(TAG,"NEXT URI SET - SUCCESS");
                            }

                            @Override
                            public void failure(ActionInvocation invocation,
                                                UpnpResponse operation,
                                                String defaultMsg) {
                                Log.e(TAG, "NEXT URI SET - ERROR: " + defaultMsg);
                            }
                        };

                        uPnPService.getControlPoint().execute(uriActionCallback);

                    }
                } else {
                    Log.e(TAG, "setNextMedia() - no resource available; " + position);
                }
            } else {
                Log.e(TAG, "setNextMedia() - couldn't find next item: " + currentPlayingItemPosition + "; playlist size: " + currentPlaylist.size());
            }
        }
    }

    /**
     * Steps back one index with no wrap and no play-mode logic; at index 0, or when the previous
     * entry is a container, it only logs. The URI then goes through setURIMedia as in playNext.
     */
    public void playPrevious() {

        if (currentPlayingItemPosition == -1) {
            Log.e(TAG, "playPrevious() - currentPlayingItemPosition is -1");
            return;
        }

        ContentItem item = getItem(currentPlayingItemPosition - 1);
        if (item != null) {
            if (item.getItem() != null &&
                    item.getItem().getFirstResource() != null && item.getItem().getFirstResource().getValue() != null) {

                boolean isBitPlay = false;
                if (currentPlayingDevice == CurrentPlayingDevice.BIT_PLAY) {
                    isBitPlay = true;
                }
                try { //need to generate XML metadata for setURIMedia()
                    CurrentMedia previousMedia = new CurrentMedia(item.getItem().getFirstResource().getValue(),
                            new GenerateXml().generate(item),
                            item.getMediaType(),
                            item.getMediaSubtype());
                    // Takes setURIMedia's result directly, so a send that failed leaves the flag
                    // false.
                    isUriFromPlaylist = setURIMedia(previousMedia, currentPlayingItemPosition - 1, isBitPlay);
                    // Once the XML is built, going back sets the mode to NORMAL whether or not the
                    // URI was sent; listeners hear of it only if the mode actually changes.
                    setCurrentPlayMode(PlayMode.NORMAL);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't generate XML for file");
                }
            } else {
                Log.e(TAG, "playPrevious() - no resource available");
            }
        } else {
            Log.e(TAG, "playPrevious() - no resource available");
        }
    }

    private void next() {
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            if (service != null) {
                NextCallback nextCallback = new NextCallback(service);
                uPnPService.getControlPoint().execute(nextCallback);
            }
        }
    }

    /* setMediaCursorPosition() is a basic ContentControl command; it will seek() in the currently playing media
    */
    public void setMediaCursorPosition(String relativeTime) {
        // Queues Seek with the relative time string; playNext passes AppUtils.getTimeFromLong(0,
        // true) to restart. A failure shows up only as a log in the
        // ON_SET_MEDIA_CURSOR_POSITION_ACTION branch.
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            if (service != null) {
                SeekCallback seekCallback = new SeekCallback(service, relativeTime);
                uPnPService.getControlPoint().execute(seekCallback);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later appends and removals until
     * resetData replaces it.
     */
    public ArrayList<String> getBitPlayContainerSelectedList() {
        return bitPlayContainerSelectedList;
    }

    public ArrayList<String> getPhoneContainerSelectedList() {
        return phoneContainerSelectedList;
    }

    /**
     * refreshFolder()
     * @param isBitPlay: set "True" for WelreTo device folders; "False" for phone folders
     */
    public void refreshFolder(boolean isBitPlay) {
        //we have to browse the current folder
        if (isBitPlay) {
            // A path of zero or one ids means the root, browsed as container "0"; otherwise the
            // last id is the current folder and is browsed again. It is not removed first, because
            // onMediaBrowseUpdate adds an id only when absent.
            if (bitPlayContainerSelectedList == null) {
                bitPlayContainerSelectedList = new ArrayList<>();
                //we will browse root folder
                browseBitPlayFolderContent("0");
            } else if (bitPlayContainerSelectedList.size() <= 1) {
                //we will browse root folder
                browseBitPlayFolderContent("0");
            } else {
                //we have to browse the current folder, meaning the last one from the list
                String item = bitPlayContainerSelectedList.get(bitPlayContainerSelectedList.size() - 1);
                browseBitPlayFolderContent(item);
            }
        } else {
            if (phoneContainerSelectedList == null) {
                phoneContainerSelectedList = new ArrayList<>();
                browsePhoneFolderContent("0");
            } else if (phoneContainerSelectedList.size() <= 1) {
                //we will browse root folder
                browsePhoneFolderContent("0");
            } else {
                //we have to browse the current folder, meaning the last one from the list
                String item = phoneContainerSelectedList.get(phoneContainerSelectedList.size() - 1);
                browsePhoneFolderContent(item);
            }
        }
    }

    /**
     * Goes up by dropping the current folder id and then also popping the parent id before
     * browsing it, since onMediaBrowseUpdate re-appends the parent on success. For [0, A, B]: B is
     * dropped, A is popped and browsed, leaving [0], then [0, A] after the result; an empty path
     * browses the root.
     */
    public void upFolder(boolean isBitPlay) {
        //we have to browse the parent
        if (isBitPlay) {
            if (bitPlayContainerSelectedList == null || bitPlayContainerSelectedList.size() == 0) {
                bitPlayContainerSelectedList = new ArrayList<>();
                //we will browse root folder
                browseBitPlayFolderContent("0");
            } else {
                //first we have to remove the current selected folder
                bitPlayContainerSelectedList.remove(bitPlayContainerSelectedList.size() - 1);
                if (bitPlayContainerSelectedList.size() == 0) {
                    //we have to browse the parent, meaning root folder
                    browseBitPlayFolderContent("0");
                } else {
                    //we have to browse the parent, now the last one from the list; it is removed from the list too
                    String item = bitPlayContainerSelectedList.remove(bitPlayContainerSelectedList.size() - 1);
                    browseBitPlayFolderContent(item);
                }

            }
        } else {
            // Same steps on the phone path.
            if (phoneContainerSelectedList == null || phoneContainerSelectedList.size() == 0) {
                phoneContainerSelectedList = new ArrayList<>();
                //we will browse root folder
                browsePhoneFolderContent("0");
            } else {
                //first we have to remove the current selected folder
                phoneContainerSelectedList.remove(phoneContainerSelectedList.size() - 1);
                if (phoneContainerSelectedList.size() == 0) {
                    //we have to browse the parent, meaning root folder
                    browsePhoneFolderContent("0");
                } else {
                    //we have to browse the parent, now the last one from the list; it is removed from the list too
                    String item = phoneContainerSelectedList.remove(phoneContainerSelectedList.size() - 1);
                    browsePhoneFolderContent(item);
                }

            }
        }
    }

    /**
     * Queues GetVolume on RenderingControl; a non-negative reply updates currentVolume, listeners
     * and the stored setting in the ON_GET_VOLUME branch.
     */
    public void getVolume() {
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {
            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.RENDERING_CONTROL_TYPE));
            if (service != null) {
                uPnPService.getControlPoint().execute(new GetVolumeCallback(service));
            }
        }
    }

    /**
     * Turns a relative command into an absolute level and sends it; a -1 from getVolumeFromCommand
     * is dropped by the range check in setVolume.
     */
    public void setVolumeFromCommand(SetVolumeCommands command) {
        long volume = getVolumeFromCommand(command);
        setVolume(volume);
    }
    public void setVolume(long newVolume) {
        if (remoteRendererDevice != null && uPnPService != null && uPnPService.getControlPoint() != null) {

            // Accepts only 1 to 100, so 0 or -1 is logged and nothing is sent; the check sits
            // inside the device test, so with no renderer nothing is logged either.
            if(newVolume < MINIMUM_VOLUME || newVolume > MAXIMUM_VOLUME) {
                Log.e(TAG,"error setVolume(): " +  newVolume);
                return;
            }

            org.jupnp.model.meta.Service service = remoteRendererDevice.findService(new UDAServiceType(AppConstants.RENDERING_CONTROL_TYPE));
            if (service != null) {
                uPnPService.getControlPoint().execute(new SetVolumeCallback(service, newVolume));
            }
        }
    }

    public PlayMode getCurrentPlayMode() {
        return currentPlayMode;
    }

    /**
     * Only music or video media can leave NORMAL; other media, no media or an unlisted mode all
     * end in NORMAL. Listeners hear the result only when the requested mode differs from the
     * current one, so asking for SHUFFLE during a photo while in NORMAL reports NORMAL again.
     */
    public void setCurrentPlayMode(PlayMode mode) {
        if (currentPlayMode != mode) {
            if (currentMedia == null || currentMedia.getMediaType() == null ||
                    !currentMedia.getMediaType().isMusicOrVideo()) {
                //only audio and video will have a playMode different than "normal"
                currentPlayMode = PlayMode.NORMAL;
            } else if (mode == PlayMode.NORMAL || mode == PlayMode.REPEAT_ONE
                    || mode == PlayMode.SHUFFLE || mode == PlayMode.REPEAT_ALL) {
                //setting new playMode
                currentPlayMode = mode;
            } else {
                currentPlayMode = PlayMode.NORMAL;
            }

            for(IRenderingControlUpdate iRenderingControl : mRenderingControlListeners) {
                iRenderingControl.onPlayModeChanged(currentPlayMode);
            }
        }
    }

    /* registerPlayerCommandsListener() will register a listener for ON_PLAY_ACTION, ON_PAUSE_ACTION, etc.
    */
    public void registerPlayerCommandsListener(IPlayerResponse listener) {
        // No duplicate check here or in the other four register methods: a listener added twice is
        // called twice and needs two unregister calls, since remove drops only one entry.
        Log.d(TAG, "register playerCommands listener");
        mPlayerCommandsListeners.add(listener);
    }

    /* unregisterPlayerCommandsListener() will unregister a listener for ON_PLAY_ACTION, ON_PAUSE_ACTION, etc.
    */
    public void unregisterPlayerCommandsListener(IPlayerResponse listener) {
        Log.d(TAG, "unregister playerCommands listener");
        mPlayerCommandsListeners.remove(listener);
    }

    /* registerLoadingStateListener() will register a listener for status update for the current operation
     */
    public void registerLoadingStateListener(ILoadingState listener){
        Log.d(TAG, "register ILoadingState listener");
        mLoadingStateListeners.add(listener);
    }

    /* unregisterLoadingStateListener() will unregister a listener for status update for the current operation
     */
    public void unregisterLoadingStateListener(ILoadingState listener){
        Log.d(TAG, "unregister ILoadingState listener");
        mLoadingStateListeners.remove(listener);
    }

    /* registerMetadataUpdateListener() will register a listener for Avtransport updates - metadata and position info
    */
    public void registerMetadataUpdateListener(IMetadataUpdate listener) {
        Log.d(TAG, "register IMetadataUpdate listener");
        mMetadataUpdateListeners.add(listener);
    }

    public void unregisterMetadataUpdateListener(IMetadataUpdate listener) {
        Log.d(TAG, "unregister IMetadataUpdate listener");
        mMetadataUpdateListeners.remove(listener);
    }

    /* registerMediaBrowseUpdateListener() will register a listener for Content Directory action - BROWSE
    */
    public void registerMediaBrowseUpdateListener(IMediaBrowseUpdate listener) {
        Log.d(TAG, "register IMediaBrowseUpdate listener");
        mMediaBrowseListeners.add(listener);
    }
    public void unregisterMediaBrowseUpdateListener(IMediaBrowseUpdate listener) {
        Log.d(TAG, "unregister IMediaBrowseUpdate listener");
        mMediaBrowseListeners.remove(listener);
    }

    /* registerRenderingControlUpdateListener() will register a listener for Rendering Control updates
    */
    public void registerRenderingControlUpdateListener(IRenderingControlUpdate listener) {
        Log.d(TAG, "register IRenderingControlUpdate listener");
        mRenderingControlListeners.add(listener);
    }
    public void unregisterRenderingControlUpdateListener(IRenderingControlUpdate listener) {
        Log.d(TAG, "unregister IRenderingControlUpdate listener");
        mRenderingControlListeners.remove(listener);
    }


    /**
     * LocalBroadcastManager delivers these on the main thread. Each branch reads IS_ERROR_INTENT
     * with a default of true, so an intent without that extra counts as a failure.
     */
    public class PlayerResponseLocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String actionTag = intent.getAction();
                if (IntentKeys.ON_PLAY_ACTION.equals(actionTag)) { //received after play() command to DMR device
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    boolean isFromPlaylist  = intent.getBooleanExtra(IntentKeys.IS_SELECTED_FROM_LIST_INTENT, false);
                    boolean isBitPlay = intent.getBooleanExtra(IntentKeys.IS_BIT_PLAY_LIST_INTENT, false);
                    if (error) {
                        Log.e(TAG, "ON_PLAY_ACTION intent received; error = [" + error + "]");
                        // A failed Play re-sends the stored URI later through retryPlaying rather
                        // than Play alone, and the loading state stays shown meanwhile.
                        retryPlaying(isBitPlay);
                    } else {
                        // Success ends both the skip guard and the retry series.
                        canSkipToNext.set(true);
                        retriesCounter = 0;
                        for(IPlayerResponse iPlayerResponse : mPlayerCommandsListeners) {
                            iPlayerResponse.onPlayerPlay();
                        }

                        // Only a play marked as selected from a list rebuilds currentPlaylist: it
                        // is cleared and filled with the whole last browse result of that source,
                        // containers included, and currentPlayingDevice records the source.
                        if (isFromPlaylist) {
                            currentPlaylist.clear();

                            if (isBitPlay) {
                                currentPlayingDevice = CurrentPlayingDevice.BIT_PLAY;
                                currentPlaylist.addAll(bitPlayContentList);
                            } else {
                                currentPlayingDevice = CurrentPlayingDevice.PHONE;
                                currentPlaylist.addAll(phoneContentList);
                            }
                        }

                        // The WifiLock is not reference counted, so any number of plays is
                        // undone by one release on pause or in onDestroy.
                        if (lock != null) {
                            lock.acquire();
                        }

                        hideLoadingView();
                    }
                } else if (IntentKeys.ON_PAUSE_ACTION.equals(actionTag)) {
                    // Listeners are told of the pause and the lock is released even when the
                    // action reported an error.
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    if (error) {
                        Log.e(TAG, "ON_PAUSE_ACTION intent received; error = [" + error + "]");
                    }
                    for(IPlayerResponse iPlayerResponse : mPlayerCommandsListeners) {
                        iPlayerResponse.onPlayerPause();
                    }

                    if (lock != null) {
                        lock.release();
                    }

                    hideLoadingView();
                } else if (IntentKeys.ON_SET_URI_ACTION.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    Log.e(TAG,"ON_SET_URI_ACTION intent received; error: " + error);
                    if (!error) {
                        // Stores the position the URI was set for; a missing extra gives -1, which
                        // blocks playNext and playPrevious.
                        currentPlayingItemPosition = intent.getIntExtra(IntentKeys.CURRENT_ITEM_POSITION_INTENT, -1);
                        boolean isBitPlay = intent.getBooleanExtra(IntentKeys.IS_BIT_PLAY_LIST_INTENT, false);
                        // selectedFromList is true for a URI picked from a browsed list, which lets
                        // the play response rebuild currentPlaylist from that list. A URI taken
                        // from currentPlaylist by playNext or playPrevious keeps it.
                        boolean played = play(!isUriFromPlaylist, isBitPlay);
                        // If Play could not be queued, the chain ends here and automatic skipping
                        // is allowed again.
                        if (!played) {
                            canSkipToNext.set(true);
                        }
                    } else {
                        // A failed SetAVTransportURI ends the chain with no retry.
                        hideLoadingView();
                        canSkipToNext.set(true);
                    }
                } else if (IntentKeys.ON_SET_MEDIA_CURSOR_POSITION_ACTION.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    if (error) {
                        Log.e(TAG, "ON_SET_MEDIA_CURSOR_POSITION_ACTION intent received; error = [" + error + "]");
                    }
                } else if (IntentKeys.ON_GET_VOLUME.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    Log.d(TAG, "ON_GET_VOLUME intent received; error: " + error);

                    if (!error) {
                        int volume = intent.getIntExtra(IntentKeys.VOLUME_VALUE_INTENT, -1);
                        // A missing extra gives -1, which is ignored, so currentVolume keeps its
                        // last value.
                        if (volume >= 0) {
                            for(IRenderingControlUpdate iRenderingControl : mRenderingControlListeners) {
                                iRenderingControl.onVolumeChanged(volume);
                            }

                            currentVolume = volume;
                            SettingsManager.getInstance().setVolume(currentVolume);
                        }
                    }
                } else if (IntentKeys.ON_SET_VOLUME.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    if (error) {
                        Log.e(TAG, "ON_SET_VOLUME intent received; error = [" + error + "]");
                    }

                    if (!error) {
                        // A successful set is followed by a read, so currentVolume and listeners
                        // reflect the level the renderer reports rather than the one requested.
                        getVolume(); //to get the current value
                    }
                } else if (IntentKeys.ON_GET_TRANSPORT_STATE.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    if (!error) { //successful
                        TransportState transportState = (TransportState) intent.getSerializableExtra(IntentKeys.TRANSPORT_STATE_INTENT);
                        if (transportState != null) {
                            //we received new current transport state
                            DMCControlService.this.transportState = transportState;
                            for(IMetadataUpdate listener: mMetadataUpdateListeners) {
                                // This path has no media type to report, so listeners get
                                // MediaType.INVALID.
                                listener.onPlayerStateChanged(transportState, MediaType.INVALID);
                            }
                        }
                    } else {
                        Log.e(TAG, "ON_GET_TRANSPORT_STATE intent received; error = [" + error + "]");
                    }
                } else if (IntentKeys.ON_NEXT_ACTION.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    Log.d(TAG, "ON_NEXT_ACTION intent received; error: " + error);//nothing to do here
                } else if (IntentKeys.ON_STOP_ACTION.equals(actionTag)) {
                    boolean error = intent.getBooleanExtra(IntentKeys.IS_ERROR_INTENT, true);
                    Log.d(TAG, "ON_STOP_ACTION intent received; error: " + error);
                    if (!error) { //successful
                        // Wakes a stop call waiting on waitForStopEvent; a failed Stop sends no
                        // notification.
                        synchronized (waitForStopEvent) {
                            waitForStopEvent.notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * Delay in milliseconds before each retry.
     */
    private static final long RETRY_POLICY_TIMEOUT = 4500; //ms
    /**
     * Retries allowed per failure series; with 3, the fourth Play failure in a row gives up.
     */
    private static final int MAX_PLAY_RETRIES = 3;
    /**
     * Counts retries since the last successful play; reset on ON_PLAY_ACTION success and when
     * giving up.
     */
    private int retriesCounter = 0;

    /**
     * Schedules setURIMedia with currentMedia and currentPlayingItemPosition on the main looper
     * after RETRY_POLICY_TIMEOUT, so the whole URI-then-play chain runs again.
     */
    private void retryPlaying(final boolean isBitPlayList) {
        Log.d(TAG, "retryPlaying() called with: isBitPlayList = [" + isBitPlayList + "], retriesCounter = [" + retriesCounter + "]");
        if (retriesCounter < MAX_PLAY_RETRIES) {
            retriesCounter++;
            //we will retry setting the current media after RETRY_POLICY_TIMEOUT
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "retryPlaying() will call setURIMedia()");
                    // The field is read when the runnable runs, so a media cleared or replaced
                    // during the delay is what counts.
                    if (currentMedia == null) {
                        Log.d(TAG, "retryPlaying() called with: currentMedia: null");
                    } else {
                        setURIMedia(currentMedia, currentPlayingItemPosition, isBitPlayList);
                    }
                }
            }, RETRY_POLICY_TIMEOUT);
        } else {
            // Giving up hides loading, forgets currentMedia so the parse runnable stops reporting
            // its tags, and lets automatic skipping resume.
            hideLoadingView();
            retriesCounter = 0;
            currentMedia = null;
            canSkipToNext.set(true);
        }
    }

    /**
     * Subscribes once to the renderer's AVTransport events; needs a renderer and an already
     * connected uPnPService, which is why onServiceConnected calls it.
     */
    public void setSubscriber() {
        Log.d(TAG, "setSubscriber() called");
        if (remoteRendererDevice != null && !isAvSubscriptionSet) {
            org.jupnp.model.meta.Service avTransSubscriberSvc = remoteRendererDevice.findService(new UDAServiceType(AppConstants.AV_TRANSPORT_TYPE));
            // Only eventReceived acts; the other callbacks just log, and the flag stays set after
            // failed or ended until shutdownAvTransportCallback clears it.
            avTransportCallback = new SubscriptionCallback(avTransSubscriberSvc) {
                @Override
                protected void failed(GENASubscription genaSubscription, UpnpResponse upnpResponse, Exception e, String reason) {
                    Log.e(TAG, "failed() called with: subscription = [" + genaSubscription + "], responseStatus = [" + upnpResponse + "], exception = [" + e + "], defaultMsg = [" + reason + "]");
                }

                @Override
                protected void established(GENASubscription subscription) {
                    Log.d(TAG, "established() called with: subscription = [" + subscription + "]");
                }

                @Override
                protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
                    Log.e(TAG, "ended() called with: subscription = [" + subscription + "], reason = [" + reason + "], responseStatus = [" + responseStatus + "]");
                }

                @Override
                protected void eventReceived(GENASubscription subscription) {
                    if (subscription == null) {
                        Log.d(TAG, "eventReceived() called with: subscription = [" + subscription + "]");
                    } else {
                        //parse received event on a separate thread (runnable) using handler
                        parseHandler.post(new ParseAvTransportRunnable(subscription));
                    }
                }

                @Override
                protected void eventsMissed(GENASubscription subscription,
                                            int i) {
                    Log.e(TAG, "eventsMissed");
                }
            };
            uPnPService.getControlPoint().execute(avTransportCallback);
            // Set right after queuing, before the subscription is established.
            isAvSubscriptionSet = true;

        } else {
            Log.d(TAG, "setSubscriber() called with: isAvSubscriptionSet = [ " + isAvSubscriptionSet + " ]");
        }
    }


    /**
     * Parses one LastChange event on the parse thread and either schedules the automatic next
     * track or pushes progress, tags and state to metadata listeners.
     */
    private class ParseAvTransportRunnable implements Runnable {
        private GENASubscription subscription = null;
        ParseAvTransportRunnable(GENASubscription subscription) {
            this.subscription = subscription;
        }

        @Override
        public void run() {
            if (subscription == null) {
                Log.d(TAG, "ParseAvTransportRunnable() called with: subscription = [" + subscription + "]");
            } else {
                // AVTransport reports its changes in the single LastChange variable as XML, parsed
                // below with the jUPnP AVTransport parser.
                String valueId = "LastChange";
                Map<String, StateVariableValue> values = subscription.getCurrentValues();
                StateVariableValue value = values.get(valueId);
                String lastChangeString = value.toString();
                try {
                    // An exception thrown from here on is printed and the event is dropped without
                    // notifying listeners.
                    LastChange lastChange = new LastChange(
                            new AVTransportLastChangeParser(), lastChangeString);

                    // Values come from AVTransport instance 0.
                    String trackDuration = lastChange.getEventedValue(0, AVTransportVariable.CurrentTrackDuration.class).getValue();
                    String positionDuration = lastChange.getEventedValue(0, AVTransportVariable.RelativeTimePosition.class).getValue();

                    // Writes the shared field from this thread; shouldSkipToNext reads that field
                    // rather than its parameter.
                    transportState = lastChange.getEventedValue(0, AVTransportVariable.TransportState.class).getValue();

                    AVTransportVariable.CurrentTrackMetaData metaData = lastChange.getEventedValue(0, AVTransportVariable.CurrentTrackMetaData.class);

                    int totalDuration = AppUtils.getDurationFromString(trackDuration);
                    int currentDuration = AppUtils.getDurationFromString(positionDuration);

                    // A negative total from getDurationFromString skips both the end check and the
                    // listener update for this event.
                    if (totalDuration >= 0) {
                        DIDLParser metaDataParser = new DIDLParser();
                        DIDLContent metaDataContent = metaDataParser.parse(metaData.getValue());
                        // The first DIDL item of the current track metadata sets the media type
                        // used by the skip rule and the listener calls.
                        final Item item = metaDataContent.getItems().get(0);
                        Pair<MediaType, MediaSubtype> itemTypes = AppUtils.getTypeFromItem(item);
                        final MediaType currentMediaType = itemTypes.first;

                        // canSkipToNext is checked after shouldSkipToNext, so one scheduled skip
                        // blocks later near-end events until the chain sets the flag back.
                        if (shouldSkipToNext(currentDuration, totalDuration, transportState, currentMediaType) && canSkipToNext.get()) {
                            Log.d(TAG, "TransportState: " + transportState + "; will play next; currentDuration= " + currentDuration + " ; totalDuration= " + totalDuration);
                            //will wait PLAY_DELAY amount of time until it plays the next item
                            canSkipToNext.set(false);
                            // playNext runs on the main thread PLAY_DELAY milliseconds later, the
                            // same thread as the broadcast handlers that advance the chain.
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // true marks the call as end of track, so REPEAT_ONE replays
                                    // through a new URI instead of a seek.
                                    boolean played = playNext(true);
                                    if (!played) {
                                        canSkipToNext.set(true);
                                    }
                                }
                            }, PLAY_DELAY);
                        } else {
                            for (IMetadataUpdate listener : mMetadataUpdateListeners) {
                                listener.onProgressInfoReceived(currentDuration,
                                        totalDuration,
                                        currentMediaType);

                                // Tags come from the media this service last set, not from the
                                // event's DIDL metadata.
                                if (currentMedia != null) {
                                    listener.onMediaTitleReceived(currentMedia.getTitle(), currentMediaType);
                                    listener.onArtistNameReceived(currentMedia.getArtist(), currentMediaType);
                                    listener.onAlbumNameReceived(currentMedia.getAlbum(), currentMediaType);
                                }

                                //we want to get the playbackState for ALL media types
                                listener.onPlayerStateChanged(transportState, currentMediaType);
                            }

                            // Media other than music or video forces NORMAL; setCurrentPlayMode
                            // then notifies rendering listeners from this thread if the mode
                            // changes.
                            if (!currentMediaType.equals(MediaType.MUSIC) && !currentMediaType.equals(MediaType.VIDEO)) {
                                //only audio and video will have a playMode different than "normal"
                                setCurrentPlayMode(PlayMode.NORMAL);
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decides whether a track has reached its end: only music or video qualify. With a total above
     * 2, at most 1 must remain while the stored state is PLAYING or STOPPED, so 199 of 200 while
     * PLAYING says yes and 150 of 200 says no; a total of 0, 1 or 2 counts as ended at once.
     */
    private boolean shouldSkipToNext(int currentTime, int totalTime, TransportState transportState, MediaType mediaType) {
        Log.d(TAG, "shouldSkipToNext() called with: currentTime = [" + currentTime + "], totalTime = [" + totalTime + "], transportState = [" + transportState + "], mediaType = [" + mediaType + "]");
        boolean should = false;
        if (mediaType.isMusicOrVideo()) {
            if (totalTime > 2) {
                if (totalTime - currentTime <= 1 && (this.transportState == TransportState.PLAYING || this.transportState == TransportState.STOPPED)) {//media had ended playing
                    should = true;
                }
            } else if (totalTime <= 2) {//media had ended playing
                should = true;
            }
        }

        return should;
    }

    private void addMediaToPlayList(ArrayList<ContentItem> contentList) {
        if (contentList != null) {
            for (ContentItem contentItem : contentList) {
                if (contentItem != null && !contentItem.isContainer()) {
                    currentPlaylist.add(contentItem);
                }
            }
        }
    }

    /**
     * Local binder, usable only by clients in the same process, which get the service object
     * itself.
     */
    public class DMCControlBinder extends Binder {
        public DMCControlService getService() {
            return DMCControlService.this; // Return this instance so clients can call public methods
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called with: intent = [" + intent + "]");
        return super.onUnbind(intent);
    }

    /**
     * Stops playback on the renderer when the app's task is removed, blocking in the wait loop of
     * stop before the base call.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved() called with: rootIntent = [" + rootIntent + "]");
        stop();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns a command into an absolute level from currentVolume within 1 to 100: INCREASE from 50
     * gives 53 and from 98 gives 100, LOWER from 3 gives 1, MUTE and MAX ignore the current level.
     * INCREASE or LOWER with no reading yet only requests one and returns -1.
     */
    private long getVolumeFromCommand(SetVolumeCommands command) {
        long volume = currentVolume;
        // Before any reading (-1) INCREASE and LOWER have nothing to step from: like the default
        // case, they request a reading and return -1, which setVolume rejects.
        if (volume < 0 && (command == SetVolumeCommands.INCREASE || command == SetVolumeCommands.LOWER)) {
            getVolume();
            return -1;
        }
        switch (command) {
            // Mute maps to MINIMUM_VOLUME, 1, since setVolume rejects anything lower.
            case MUTE:
                volume = MINIMUM_VOLUME;
                break;
            case MAX:
                volume = MAXIMUM_VOLUME;
                break;
            case INCREASE:
                if (volume < MAXIMUM_VOLUME - VOLUME_STEP) {
                    volume += VOLUME_STEP;
                } else {
                    volume = MAXIMUM_VOLUME;
                }
                break;
            case LOWER:
                if (volume > MINIMUM_VOLUME + VOLUME_STEP) {
                    volume -= VOLUME_STEP;
                } else {
                    volume = MINIMUM_VOLUME;
                }
                break;
            // Returns currentVolume as it is, so SET resends the last read level, or -1 with no
            // reading, which setVolume drops.
            case SET:
                //do nothing
                break;
            default:
                getVolume();
                volume = -1;
        }

        return volume;
    }

    public enum SetVolumeCommands {
        INCREASE,
        LOWER,
        MAX,
        MUTE,
        SET
    }

    /**
     * VOLUME_STEP - value we use to increase or decrease the volume
     */
    public static final long VOLUME_STEP = 3;

    /**
     * MAXIMUM_VOLUME - max value for the remote volume
     */
    public static final long MAXIMUM_VOLUME = 100;

    /**
     * MINIMUM_VOLUME - min value for the remote volume
     */
    public static final long MINIMUM_VOLUME = 1;

    /**
     * Last state from GetTransportInfo or a LastChange event; null before either arrives.
     */
    public TransportState getCurrentTransportState() {
        return transportState;
    }

    /**
     * On success forwards the result to the browse listeners first, then keeps the list by
     * reference as that source's content and appends the browsed id to its path if absent; on
     * error it only hides loading, and listeners are not told.
     */
    @Override
    public void onMediaBrowseUpdate(ArrayList<ContentItem> itemList, boolean isBitPlay, boolean isError, String containerSelectedId) {
        if (isError) {
            hideLoadingView();
        } else {
            for(IMediaBrowseUpdate listener : mMediaBrowseListeners) {
                listener.onMediaBrowseUpdate(itemList, isBitPlay, isError, containerSelectedId);
            }

            if (isBitPlay) {
                bitPlayContentList = itemList;

                // The contains check stops a re-browse of the current folder from refreshFolder
                // adding it twice, while the parent popped by upFolder is absent and so gets added
                // back.
                if (!bitPlayContainerSelectedList.contains(containerSelectedId)) {
                    bitPlayContainerSelectedList.add(containerSelectedId);
                }
            } else {
                phoneContentList = itemList;

                if (!phoneContainerSelectedList.contains(containerSelectedId)) {
                    phoneContainerSelectedList.add(containerSelectedId);
                }
            }

            hideLoadingView();

        }
    }

    public ArrayList<ContentItem> getBitPlayContentList() {
        return bitPlayContentList;
    }

    public ArrayList<ContentItem> getPhoneContentList() {
        return phoneContentList;
    }
}
