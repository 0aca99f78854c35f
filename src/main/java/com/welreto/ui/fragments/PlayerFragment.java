/*
 * Shows playback controls for a media renderer and forwards the user's actions to
 * DMCControlService, which it binds in onCreate and releases in onDestroy. When the binder
 * arrives, the fragment registers itself for both metadata and rendering-control callbacks, and
 * those callbacks update the views. Most callbacks first check that the fragment is still added,
 * then post their view changes through runOnUiThread. Every button and seek-bar action checks that
 * the service reference is set, so input before the connection completes is ignored or only
 * logged. Play mode is cycled from the service's current mode, and the icons change only when
 * onPlayModeChanged reports the new mode.
 */
package com.welreto.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmc.interfaces.IMetadataUpdate;
import com.welreto.dlna.dmc.interfaces.IRenderingControlUpdate;
import com.welreto.manager.SettingsManager;
import com.welreto.utils.AppUtils;
import com.welreto.utils.Log;
import com.welreto.utils.MediaType;

import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.TransportState;

public class PlayerFragment extends BaseFragment implements IMetadataUpdate, IRenderingControlUpdate {

    public static final String TAG = AppConstants.APP_TAG + PlayerFragment.class.getSimpleName();

    @BindView(R.id.fragment_player_parent)
    protected View playerParentView;
    @BindView(R.id.fragment_player_play)
    protected ImageView playView;
    @BindView(R.id.fragment_player_time_seek_bar)
    protected SeekBar playingTimeSeekBar;
    @BindView(R.id.fragment_player_vol_seek_bar)
    protected SeekBar volumeSeekBar;
    @BindView(R.id.fragment_player_current_duration_text_view)
    protected TextView tvCurrentDuration;
    @BindView(R.id.fragment_player_total_duration_text_view)
    protected TextView tvTotalMediaDuration;
    @BindView(R.id.player_fragment_repeat)
    protected ImageView playerRepeat;
    @BindView(R.id.player_fragment_shuffle)
    protected ImageView playerShuffle;
    @BindView(R.id.fragment_player_full_cover_view)
    protected ImageView fullCover;
    @BindView(R.id.fragment_player_cover_view)
    protected ImageView cover;
    @BindView(R.id.fragment_player_cover_placeholder)
    protected View coverPlaceholder;
    @BindView(R.id.fragment_player_media_title)
    protected TextView titleAlbumView;
    @BindView(R.id.fragment_player_media_artist)
    protected TextView artistView;
    @BindView(R.id.fragment_player_header_layout)
    protected LinearLayout llVolumeFragment;
    @BindView(R.id.phone_content_progress_view)
    FrameLayout circularProgressView;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until binding completes,
     * which is why every action and listener checks it before use.
     */
    private DMCControlService dmcControlService;

    /**
     * Returns the bound header layout, so it is null before view binding and again after unbind.
     */
    public LinearLayout getLlVolumeFragment(){
        return this.llVolumeFragment;
    }

    /**
     * onServiceConnected casts the binder to DMCControlBinder, so it expects the service's own
     * in-process binder, and then registers this fragment in both listener roles.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DMCControlService.DMCControlBinder binder = (DMCControlService.DMCControlBinder) iBinder;
            dmcControlService = binder.getService();
            if (dmcControlService != null) {
                dmcControlService.registerMetadataUpdateListener(PlayerFragment.this);
                dmcControlService.registerRenderingControlUpdateListener(PlayerFragment.this);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used both here and in onDestroy, because unbindService must
        // be called on the same context with the same connection. BIND_AUTO_CREATE creates the
        // service if it is not running. A failed bind is only logged, which leaves
        // dmcControlService null so the controls do nothing.
        Intent dmcControlServiceIntent = new Intent(getBaseActivity().getApplicationContext(), DMCControlService.class);
        if (!getBaseActivity().getApplicationContext().bindService(dmcControlServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind to DMCControlService");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached here, after the views are bound. The volume bar's maximum is
        // taken from the service constant, so bar positions and service volume values share one
        // scale.
        playingTimeSeekBar.setOnSeekBarChangeListener(playingSeekBarListener);
        volumeSeekBar.setOnSeekBarChangeListener(volumeSeekBarListener);
        volumeSeekBar.setMax((int) DMCControlService.MAXIMUM_VOLUME);
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_player;
    }

    @OnClick(R.id.fragment_player_play)
    public void onPlayButton(ImageView playButton) {
        if (dmcControlService == null) {
            Log.d(TAG, "dmcControlService is null in playAction()");
        } else {
            // PLAYING pauses; any other state, such as paused, stopped or transitioning, calls
            // play with both flags false.
            if (dmcControlService.getCurrentTransportState() == TransportState.PLAYING) {
                dmcControlService.pause();
            } else {
                dmcControlService.play(false, false);
            }
        }
    }

    /**
     * A short press steps the volume up one increment through the service, while a long press on
     * the same view jumps to MAX.
     */
    @OnClick(R.id.fragment_player_vol_max)
    public void increaseVolume(){
        if (dmcControlService != null) {
            dmcControlService.setVolumeFromCommand(DMCControlService.SetVolumeCommands.INCREASE);
        }
    }
    @OnClick(R.id.fragment_player_vol_min)
    public void lowerVolume(){
        if (dmcControlService != null) {
            dmcControlService.setVolumeFromCommand(DMCControlService.SetVolumeCommands.LOWER);
        }
    }
    /**
     * Returning true consumes the long press, so the view's click handler, lowerVolume, does not
     * also fire after a mute.
     */
    @OnLongClick(R.id.fragment_player_vol_min)
    public boolean mute(){
        if (dmcControlService != null) {
            dmcControlService.setVolumeFromCommand(DMCControlService.SetVolumeCommands.MUTE);
        }
        return true;
    }
    @OnLongClick(R.id.fragment_player_vol_max)
    public boolean maxVolume(){
        if (dmcControlService != null) {
            dmcControlService.setVolumeFromCommand(DMCControlService.SetVolumeCommands.MAX);
        }
        return true;
    }

    @OnClick(R.id.fragment_player_next)
    public void next() {
        if (dmcControlService == null) {
            Log.d(TAG, "dmcControlService is null in next()");
        } else {
            // Passes false here, while the seek-bar listener's end-of-track case calls playNext
            // with true.
            dmcControlService.playNext(false);
        }
    }

    @OnClick(R.id.fragment_player_previous)
    public void previous() {
        if (dmcControlService == null) {
            Log.d(TAG,"dmcControlService is null in previous()");
        } else {
            dmcControlService.playPrevious();
        }
    }

    @OnClick(R.id.player_fragment_repeat)
    public void onRepeat(ImageView imagePlayerMode) {
        if (dmcControlService != null) {
            PlayMode mode = dmcControlService.getCurrentPlayMode();
            // Repeat cycles NORMAL → REPEAT_ONE → REPEAT_ALL → NORMAL. SHUFFLE also goes to
            // REPEAT_ONE, so turning on repeat drops shuffle. Any other PlayMode value falls to
            // the else branch and becomes NORMAL.
            if (mode == PlayMode.NORMAL || mode == PlayMode.SHUFFLE) {
                dmcControlService.setCurrentPlayMode(PlayMode.REPEAT_ONE);
            } else if (mode == PlayMode.REPEAT_ONE) {
                dmcControlService.setCurrentPlayMode(PlayMode.REPEAT_ALL);
            } else {
                dmcControlService.setCurrentPlayMode(PlayMode.NORMAL);
            }
        }
    }

    @OnClick(R.id.player_fragment_shuffle)
    public void onShuffle() {
        if (dmcControlService != null) {
            PlayMode playMode = dmcControlService.getCurrentPlayMode();
            // Shuffle toggles only against SHUFFLE. From REPEAT_ONE or REPEAT_ALL, a press
            // switches to SHUFFLE, which drops repeat.
            if (playMode == PlayMode.SHUFFLE) {
                dmcControlService.setCurrentPlayMode(PlayMode.NORMAL);
            } else {
                dmcControlService.setCurrentPlayMode(PlayMode.SHUFFLE);
            }
        }
    }

    /**
     * Sends the stored volume setting to the service instead of moving the bar directly. In this
     * class the bar's progress is set only by the user or by onVolumeChanged.
     */
    public void refreshVolumeSeekBar(){
        if (dmcControlService != null) {
            int newProgress = SettingsManager.getInstance().getVolume();
            dmcControlService.setVolume(newProgress);
        }
    }

    /**
     * With true, the parent fills the width, and the full cover and placeholder show while the
     * small cover hides. With false, the parent takes the landscape dimension width and only the
     * small cover shows.
     */
    public void setPlayerWidth(boolean shouldFocusWidth) {
        final ViewGroup.LayoutParams layoutParams = playerParentView.getLayoutParams();
        layoutParams.width = shouldFocusWidth ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelOffset(R.dimen.landscape_fragment_player_width);
        playerParentView.setLayoutParams(layoutParams);
        fullCover.setVisibility(shouldFocusWidth ? View.VISIBLE : View.GONE);
        cover.setVisibility(shouldFocusWidth ? View.GONE : View.VISIBLE);
        coverPlaceholder.setVisibility(!shouldFocusWidth ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the title line. For example, title "Song" and album "LP" give "Song (LP) " with a
     * trailing space, an album alone gives "LP", and neither gives the unknown-song string. An
     * empty artist also falls back to that same unknown-song string.
     */
    public void setMediaInfo(String title, String album, String artistName) {
        String text = "";
        if (!TextUtils.isEmpty(title)) {
            text = text + title;
        }
        if (!TextUtils.isEmpty(album)) {
            if (!TextUtils.isEmpty(text)) {
                text = text + " ("+album+") ";
            } else {
                text = album;
            }
        }
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.player_unknown_song);
        }
        //Setting title
        titleAlbumView.setText(text);

        //Setting artistName
        if (TextUtils.isEmpty(artistName)) {
            artistView.setText(getString(R.string.player_unknown_song));
        } else {
            artistView.setText(artistName);
        }
    }

    public void resetMediaInfo(){
        titleAlbumView.setText(getString(R.string.player_songs_album_title));
        artistView.setText(getString(R.string.player_artist));
    }

    /**
     * Uses INVISIBLE rather than GONE, so the shuffle, repeat, time bar and both duration texts
     * keep their layout space while hidden.
     */
    public void setImageMode(boolean isActive) {
        playerShuffle.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
        playerRepeat.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
        playingTimeSeekBar.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
        tvCurrentDuration.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
        tvTotalMediaDuration.setVisibility(!isActive ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Unregisters both listeners if the connection completed, then releases the binding made in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dmcControlService != null) {
            dmcControlService.unregisterMetadataUpdateListener(this);
            dmcControlService.unregisterRenderingControlUpdateListener(this);
            dmcControlService = null;
        }
        getBaseActivity().getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    public void onMediaTitleReceived(String mediaTitle, MediaType mediaType) {
        // Callbacks can arrive after the fragment has detached; without an activity there is
        // nothing to post to, so the update is dropped.
        if (!isAdded() || getActivity() == null) {
            Log.d(TAG, "fragment not added in onMediaTitleReceived");
            return;
        }
        // Empty or unchanged titles are skipped to avoid needless posts. The comparison reads the
        // view on the calling thread, and the runnable checks for null again because unbind can
        // clear the view before the post runs.
        if (!TextUtils.isEmpty(mediaTitle) && titleAlbumView != null && !mediaTitle.equals(titleAlbumView.getText().toString())) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (titleAlbumView != null) {
                        titleAlbumView.setText(mediaTitle);
                    }
                }
            });
        }
    }

    @Override
    public void onAlbumNameReceived(String albumName, MediaType mediaType) {
        if (!isAdded() || getActivity() == null) {
            Log.d(TAG, "fragment not added in onAlbumNameReceived");
            return;
        }
        // The album callback passes the same guard but posts a runnable with no effect, so the
        // album stays as set by setMediaInfo.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Do nothing by now
            }
        });
    }

    @Override
    public void onArtistNameReceived(String artistName, MediaType mediaType) {
        if (!isAdded() || getActivity() == null) {
            Log.d(TAG, "fragment not added in onArtistNameReceived");
            return;
        }
        // Same rule as the title: empty or unchanged names are skipped, and the view is rechecked
        // inside the runnable.
        if (!TextUtils.isEmpty(artistName) && artistView != null && !artistName.equals(artistView.getText().toString())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (artistView != null) {
                        artistView.setText(artistName);
                    }
                }
            });
        }
    }

    @Override
    public void onProgressInfoReceived(final int currentDuration, final int totalDuration, final MediaType mediaType) {
        if (!isAdded() || getActivity() == null) {
            Log.d(TAG, "fragment not added in onProgressInfoReceived");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playingTimeSeekBar != null) {
                    // The max is set before the progress because SeekBar clamps progress to its
                    // current max. For example, with an old max of 100, a new max of 240 and a
                    // current value of 150, setting progress first would clamp it to 100.
                    playingTimeSeekBar.setMax(totalDuration);
                    playingTimeSeekBar.setProgress(currentDuration);
                }
                if (tvCurrentDuration != null) {
                    tvCurrentDuration.setText(AppUtils.getTimeFromLong(currentDuration, false));
                }
                if (tvTotalMediaDuration != null) {
                    tvTotalMediaDuration.setText(AppUtils.getTimeFromLong(totalDuration, false));
                }
            }
        });
    }




    @Override
    public void onPlayerStateChanged(TransportState playerState, MediaType mediaType) {

        // PLAYING shows the pause icon and PAUSED_PLAYBACK shows the play icon; every other state
        // leaves the icon unchanged.
        if (playerState == TransportState.PLAYING) {
            updatePlayIcon(R.drawable.icon_player_mini_pause);
        } else if (playerState == TransportState.PAUSED_PLAYBACK) {
            updatePlayIcon(R.drawable.icon_player_mini_play);
        } else if (playerState != TransportState.TRANSITIONING) {
        }
    }

    /**
     * Applies the same added and activity guard as the other callbacks. Its log text names
     * onPlayerStateChanged, its only caller.
     */
    private void updatePlayIcon(final int imageResourceId) {
        if (!isAdded() || getActivity() == null) {
            Log.d(TAG, "fragment not added in onPlayerStateChanged");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playView != null) {
                    playView.setImageResource(imageResourceId);
                }
            }
        });
    }

    @Override
    public void onVolumeChanged(final int volumeValue) {
        if ((!isAdded() || getActivity() == null)) {
            Log.d(TAG, "fragment not added in onVolumeChanged");
            return;
        }
        Log.d(TAG, "onVolumeChanged: "+volumeValue);
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeSeekBar != null) {
                    volumeSeekBar.setProgress(volumeValue);
                }
            }
        });
    }

    @Override
    public void onPlayModeChanged(PlayMode playMode) {
        //Refresh the shuffle & repeat buttons
        if (playMode == PlayMode.SHUFFLE) {
            playerShuffle.setImageResource(R.drawable.icon_player_shuffle_on);
            playerRepeat.setImageResource(R.drawable.icon_player_repeat_off);
        } else if (playMode == PlayMode.REPEAT_ONE) {
            playerShuffle.setImageResource(R.drawable.icon_player_shuffle_off);
            playerRepeat.setImageResource(R.drawable.icon_player_repeat_current);
        } else if (playMode == PlayMode.REPEAT_ALL) {
            playerShuffle.setImageResource(R.drawable.icon_player_shuffle_off);
            playerRepeat.setImageResource(R.drawable.icon_player_repeat_all);
        } else {
            playerShuffle.setImageResource(R.drawable.icon_player_shuffle_off);
            playerRepeat.setImageResource(R.drawable.icon_player_repeat_off);
        }
    }

    /**
     * Volume is sent only when the user releases the thumb, so a drag produces one request rather
     * than one per progress step.
     */
    private SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //Do nothing by now
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Do nothing by now
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (dmcControlService != null) {
                // A release below MINIMUM_VOLUME sends MINIMUM_VOLUME instead of the bar's value.
                final long volumeProgress = (seekBar.getProgress() < DMCControlService.MINIMUM_VOLUME) ? DMCControlService.MINIMUM_VOLUME : seekBar.getProgress();
                dmcControlService.setVolume(volumeProgress);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener playingSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //Do nothing by now
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Do nothing by now
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (dmcControlService == null) {
                Log.d(TAG, "dmcControlService is null in onStopTrackingTouch");
            } else {
                final int progress = seekBar.getProgress();
                final int max = seekBar.getMax();

                // A release less than 2 units from the end skips to the next track instead of
                // seeking; for example, max 240 with progress 239 calls playNext(true). Otherwise,
                // the progress is formatted with getTimeFromLong(progress, true) and sent as the
                // seek position.
                if ((max - progress) < 2) {
                    dmcControlService.playNext(true);
                } else {
                    dmcControlService.setMediaCursorPosition(AppUtils.getTimeFromLong(progress, true));
                }
            }
        }
    };
}
