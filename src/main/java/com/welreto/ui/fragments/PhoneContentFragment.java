/*
 * Publishes the phone's audio, video and image files as jupnp containers and lists browse results
 * for them. On a first create, containers "2", "1" and "3" are added under the ContentTree root
 * and three CursorLoaders query MediaStore; each row becomes an item registered in ContentTree.
 * Loaded images, or a newly connected service with no phone list, lead to a DMCControlService
 * browse of "0", whose result reaches ContentAdapter through onMediaBrowseUpdate. The service is
 * bound in onCreate and unbound in onDestroy; on recreate the root node comes back from
 * PersistenceManager and no loaders start.
 */
package com.welreto.ui.fragments;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmc.interfaces.IMediaBrowseUpdate;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.dlna.dms.ContentNode;
import com.welreto.dlna.dms.ContentTree;
import com.welreto.manager.PersistenceManager;
import com.welreto.ui.adapters.ContentAdapter;
import com.welreto.utils.Log;

import java.util.ArrayList;

import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

/**
 * Acts as its own pull-to-refresh listener, MediaStore loader callback and browse-result listener,
 * so all three kinds of callback land on this instance.
 */
public class PhoneContentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, IMediaBrowseUpdate {

    private static final String TAG = AppConstants.APP_TAG + PhoneContentFragment.class.getSimpleName();
    /**
     * Loader ids; onCreateLoader and onLoadFinished use them to tell the three MediaStore queries
     * apart.
     */
    private static final int AUDIO_ID_LOADER = 1;
    private static final int VIDEO_ID_LOADER = 2;
    private static final int IMAGE_ID_LOADER = 3;
    /**
     * Columns read by setupAudioFile. The setup methods look columns up by name, so the order here
     * does not matter, but every column they read must be listed.
     */
    String [] audioProjection  = new String [] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM};

    String [] videoProjection = new String [] {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.MIME_TYPE,
                                               MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DESCRIPTION};

    String [] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DESCRIPTION};

    /**
     * Root of the ContentTree; saved to PersistenceManager in onSaveInstanceState and read back in
     * onCreate on recreate.
     */
    private ContentNode rootNode;
    /**
     * Set only when this instance builds the tree. On an instance where serverPrepared is already
     * true no loaders start and these stay null.
     */
    private Container audioContainer, videoContainer, imageContainer;
    /**
     * This is static, so it outlives fragment instances: a later instance only browses and does
     * not rebuild the containers. It is set true once any of the loaders returns rows.
     */
    private static boolean serverPrepared = false;
    /**
     * The activity's shared loading view, not a view inside this fragment's layout.
     */
    protected View loadingView;
    private ContentAdapter phoneContentAdapter;
    /**
     * Null until onServiceConnected runs and again after onDestroy; every use checks it first.
     */
    private DMCControlService dmcControlService;

    @BindView(R.id.phone_content_recycler_view)
    RecyclerView playerContentRecyclerView;
    @BindView(R.id.phone_content_swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Called on the main thread once the bind made in onCreate has connected.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DMCControlService.DMCControlBinder binder = (DMCControlService.DMCControlBinder) iBinder;
            dmcControlService = binder.getService();
            if (dmcControlService != null) {
                if (phoneContentAdapter != null) {
                    phoneContentAdapter.setDmcControlService(dmcControlService);
                }
                // If the service already holds a phone listing it is shown at once; an empty or
                // missing list starts a fresh browse of the root "0" instead.
                dmcControlService.registerMediaBrowseUpdateListener(PhoneContentFragment.this);
                ArrayList<ContentItem> list = dmcControlService.getPhoneContentList();
                if (list == null || list.size() == 0) {
                    initData();
                } else {
                    if (phoneContentAdapter != null) {
                        phoneContentAdapter.setContentItems(list);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The arguments are an empty Bundle; the fragment takes no parameters.
     */
    public static PhoneContentFragment newInstance() {
        PhoneContentFragment fragment = new PhoneContentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means a recreate. The tree was built earlier and saved, so the root
        // comes back from PersistenceManager and no loaders start; only a first create builds the
        // tree.
        if (savedInstanceState != null) {
            rootNode = PersistenceManager.getInstance().getPhoneRootNode();
            phoneContentAdapter = new ContentAdapter(true);
        } else {
            phoneContentAdapter = new ContentAdapter(true);
            preparePhoneMediaServer();
        }

        // Bound and later unbound through the application context with this same connection
        // object, which unbindService needs to match the binding.
        Intent serviceIntent = new Intent(getBaseActivity().getApplicationContext(), DMCControlService.class);
        if (!getBaseActivity().getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind to DMCControlService");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on super.onCreateView having inflated the layout and filled the bound view
        // fields, since both are used right below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Looked up in the activity, not in view, so it must exist in the activity's layout.
        loadingView = getActivity().findViewById(R.id.main_activity_loading);
        playerContentRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity().getApplicationContext(), LinearLayoutManager.VERTICAL,
                false));
        playerContentRecyclerView.setAdapter(phoneContentAdapter);
        // On recreate the data already exists, so the loading view is hidden straight away.
        if (savedInstanceState != null) {
            loadingView.setVisibility(View.GONE);
        }

        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        // Layout resource supplied to BaseFragment for this fragment.
        return R.layout.fragment_content_phone;
    }

    @Override
    public void onRefresh() {
        // During a pull refresh, the activity's loading view is hidden so only the swipe spinner
        // shows. The spinner is stopped in onMediaBrowseUpdate, or here if no service is connected.
        if (swipeRefreshLayout.isRefreshing()) {
            loadingView.setVisibility(View.GONE);
        }

        if (dmcControlService != null) {
            dmcControlService.refreshFolder(false);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing until both the adapter and the service exist. A call from onLoadFinished before
     * the service connects is therefore a no-op, and onServiceConnected later browses if the
     * service's list is empty.
     */
    private void initData() {
        if (phoneContentAdapter != null && dmcControlService != null) {
            dmcControlService.browsePhoneFolderContent("0");
        }
    }

    /**
     * Empties a container before a reload so rows are not added twice, and resets its child count
     * to 0 so that the setup methods' increments match the item count again: three audio rows
     * after a clear give a child count of 3.
     */
    private void clearContainer(Container container) {
        if (container != null && container.getItems() != null) {
            container.getItems().clear();
            container.setChildCount(0);
        }
    }

    /**
     * Drops the adapter and tree references; later callbacks see a null adapter and skip updating
     * it.
     */
    public void doOnDestroy() {
        Log.d(TAG, "doOnDestroy() called");
        phoneContentAdapter = null;
        rootNode = null;
        audioContainer = null;
        imageContainer = null;
        videoContainer = null;
    }

    /**
     * Either browses at once, when an earlier instance already built the tree, or builds the three
     * containers and starts their loaders. With no ContentTree root nothing is built.
     */
    private void preparePhoneMediaServer() {
        if (serverPrepared) {
            initData();
        } else {
            rootNode = ContentTree.getRootNode();
            if (rootNode != null) {
                prepareAudioContent();
                prepareVideoContent();
                prepareImageContent();
            }
        }
    }

    /**
     * Creates the read-only audio container "2" under parent "0", adds it to the root container,
     * raises the root's hand-kept child count by one, registers it in ContentTree under "2" and
     * starts the audio loader. The video and image methods below repeat these steps with ids "1"
     * and "3".
     */
    private void prepareAudioContent() {
        audioContainer = new Container("2",
                "0",
                "Audio",
                "GNaP MediaServer",
                new org.jupnp.support.model.DIDLObject.Class("object.container"),
                0);
        audioContainer.setRestricted(true);
        audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode.getContainer().addContainer(audioContainer);
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);
        ContentTree.addNode("2", new ContentNode("2", audioContainer));

        // initLoader reuses an existing loader with this id if the LoaderManager already has one,
        // and its rows arrive in onLoadFinished.
        getLoaderManager().initLoader(AUDIO_ID_LOADER, null, this);
    }

    private void prepareVideoContent() {
        videoContainer = new Container("1",
                "0",
                "Video",
                "GNaP MediaServer",
                new org.jupnp.support.model.DIDLObject.Class("object.container"),
                0);
        videoContainer.setRestricted(true);
        videoContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode.getContainer().addContainer(videoContainer);
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);
        ContentTree.addNode("1", new ContentNode("1", videoContainer));

        getLoaderManager().initLoader(VIDEO_ID_LOADER, null, this);
    }

    private void prepareImageContent() {
        imageContainer = new Container("3",
                "0",
                "Image",
                "GNaP MediaServer",
                new org.jupnp.support.model.DIDLObject.Class("object.container"),
                0);
        imageContainer.setRestricted(true);
        imageContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode.getContainer().addContainer(imageContainer);
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);
        ContentTree.addNode("3", new ContentNode("3", imageContainer));

        getLoaderManager().initLoader(IMAGE_ID_LOADER, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Each id maps to one MediaStore external-content table with its projection, no selection
        // and no sort order; any other id returns null.
        switch (id) {
            case AUDIO_ID_LOADER:
                loader = new CursorLoader(getBaseActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection, null, null, null);
                break;
            case VIDEO_ID_LOADER:
                loader = new CursorLoader(getBaseActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
                break;
            case IMAGE_ID_LOADER:
                loader = new CursorLoader(getBaseActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor with no rows leaves its container untouched and serverPrepared unchanged.
        if (loader.getId() == AUDIO_ID_LOADER) {
            //fetch audio files
            if (cursor.moveToFirst()) {
                // Cleared only once the cursor has rows, so a reload that returns nothing keeps
                // the previous items.
                clearContainer(audioContainer);
                do {
                    setupAudioFile(cursor);
                } while (cursor.moveToNext());
                serverPrepared = true;
            }
        } else if (loader.getId() == VIDEO_ID_LOADER) {
            //fetch video files
            if (cursor.moveToFirst()) {
                clearContainer(videoContainer);
                do {
                    setupVideoFile(cursor);
                } while (cursor.moveToNext());
                serverPrepared = true;
            }
        } else if (loader.getId() == IMAGE_ID_LOADER) {
            // Each loader that returns rows marks the server prepared; only the image loader also
            // starts the browse, and only when at least one image exists.
            if (cursor.moveToFirst()) {
                clearContainer(imageContainer);
                do {
                    setupImageFile(cursor);
                } while (cursor.moveToNext());

                serverPrepared = true;
                initData();
            }
        }

    }

    private void setupAudioFile(Cursor cursor) {
        String id = "audio-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        String creator = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        // Keeps only the subtype: "audio/mpeg" becomes "mpeg", and the MIME type below is rebuilt
        // with a fixed "audio" type. A value without a slash is kept whole, because indexOf gives
        // -1 and the substring starts at 0.
        mime_type = mime_type.substring(mime_type.indexOf('/') + 1);

        Res musicResource = new Res(new MimeType("audio", mime_type), size, "http://" + PersistenceManager.getInstance().getMediaServerAddress() + "/" + id);
        // Formats milliseconds as hours:minutes:seconds with no zero padding: 3723000 ms gives
        // 1:2:3.
        musicResource.setDuration((duration /(1000*60*60)) + ":" + ((duration % (1000 * 60 * 60)) / (1000 * 60)) + ":" + ((duration% (1000 * 60)) / 1000));
        // The artist is used as the creator and also passed as a PersonWithRole with the performer
        // role string; parent id "2" ties the track to the audio container.
        MusicTrack musicTrack = new MusicTrack(id, "2", title, creator, album, new PersonWithRole(creator, getString(R.string.performer)), musicResource);

        // An item equal to one already in the container is skipped, so it is neither counted nor
        // registered again. The ContentNode keeps the file path alongside the item.
        if (!audioContainer.getItems().contains(musicTrack)) {
            audioContainer.addItem(musicTrack);
            audioContainer.setChildCount(audioContainer.getChildCount() + 1);
            ContentTree.addNode(id, new ContentNode(id, musicTrack, filePath));
        }
    }

    /**
     * Same as setupAudioFile but for container "1". The MIME type is split at the slash into type
     * and subtype, e.g. video/mp4 into video and mp4, and resolution and description are added.
     */
    private void setupVideoFile(Cursor cursor) {
        String id = "video-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        String creator = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
        String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));

        Res videoResource = new Res(new MimeType(mime_type.substring(0, mime_type.indexOf('/')), mime_type.substring(mime_type.indexOf('/') + 1)), size, "http://" + PersistenceManager.getInstance().getMediaServerAddress() + "/" + id);
        videoResource.setDuration((duration /(1000*60*60)) + ":" + ((duration % (1000 * 60 * 60)) / (1000 * 60)) + ":" + ((duration% (1000 * 60)) / 1000));
        videoResource.setResolution(resolution);
        VideoItem videoItem = new VideoItem(id, "1", title, creator, videoResource);
        videoItem.setDescription(description);

        if (!videoContainer.getItems().contains(videoItem)) {
            videoContainer.addItem(videoItem);
            videoContainer.setChildCount(videoContainer.getChildCount() + 1);
            ContentTree.addNode(id, new ContentNode(id, videoItem, filePath));
        }
    }

    /**
     * Builds an ImageItem in container "3". The image projection has no artist column, so the
     * creator is the unknown-artist string.
     */
    private void setupImageFile(Cursor cursor) {
        String id = "image-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
        String creator = getString(R.string.player_unknown_artist);
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
        // Unlike audio and video, the image URL is built from the file path, not the item id. The
        // path is percent-encoded; HttpServer gets it decoded.
        String imageUrl = "http://" + PersistenceManager.getInstance().getMediaServerAddress() + "/" + Uri.encode(filePath, "/");
        // Uri.encode with "/" allowed keeps the slashes and escapes the rest: /sdcard/My
        // Pics/a.jpg becomes /sdcard/My%20Pics/a.jpg.
        Res imageResource = new Res(new MimeType(mime_type.substring(0, mime_type.indexOf('/')), mime_type.substring(mime_type.indexOf('/') + 1)), size, imageUrl);

        ImageItem imageItem = new ImageItem(id, "3", title, creator, imageResource);
        imageItem.setDescription(description);

        if (!imageContainer.getItems().contains(imageItem)) {
            imageContainer.addItem(imageItem);
            imageContainer.setChildCount(imageContainer.getChildCount() + 1);
            ContentTree.addNode(id, new ContentNode(id, imageItem, filePath));
        }
    }

    /**
     * Nothing to release: cursors are read through in onLoadFinished and never stored.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The root node is kept in the PersistenceManager singleton rather than in the Bundle;
        // onCreate reads it back when savedInstanceState is non-null.
        PersistenceManager.getInstance().setPhoneRootNode(rootNode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The service is only unregistered if onServiceConnected has run; the binding made in
        // onCreate is always released.
        if (dmcControlService != null) {
            dmcControlService.unregisterMediaBrowseUpdateListener(this);
            // Cleared so that nothing later in the fragment uses the service after it is unbound.
            dmcControlService = null;
        }
        getBaseActivity().getApplicationContext().unbindService(mServiceConnection);
    }

    /**
     * Both UI steps are posted with runOnUiThread, so this works whatever thread the service calls
     * it from.
     */
    @Override
    public void onMediaBrowseUpdate(final ArrayList<ContentItem> items, boolean isBitPlayBrowse, boolean isError, String containerSelectedId) {
        // Results for a fragment that is not attached are logged and dropped.
        if (isAdded() && getActivity() != null) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The swipe spinner stops for every result, including errors and BitPlay
                    // browses; the list itself changes only for a successful phone browse below.
                    boolean show = swipeRefreshLayout.isRefreshing();
                    if (show) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
            if (!isBitPlayBrowse && !isError) {
                Log.d(TAG, "success onMediaBrowseUpdate phone");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After doOnDestroy the adapter is null and the items are ignored.
                        if (phoneContentAdapter != null) {
                            phoneContentAdapter.setContentItems(items);
                        }

                    }
                });
            }
        } else {
            Log.d(TAG, "fragment not added in onMediaBrowseUpdate");
        }
    }
}
