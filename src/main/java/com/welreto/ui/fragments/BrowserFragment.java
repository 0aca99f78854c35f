/*
 * Hosts a tabbed pager of content pages and a mini player bar that mirrors playback on
 * DMCControlService. onCreate builds the pager adapter on the child fragment manager and binds the
 * service. Once connected, the fragment registers for metadata updates, and the title, artist,
 * progress and transport-state callbacks update the mini player widgets on the UI thread. The
 * prev, play and next buttons send commands to the service only while it is connected. onDestroy
 * makes both pages release their adapters, then unregisters and unbinds.
 */
package com.welreto.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.astuetz.PagerSlidingTabStrip;
import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmc.interfaces.IMetadataUpdate;
import com.welreto.ui.adapters.ContentLocationAdapter;
import com.welreto.utils.Log;
import com.welreto.utils.MediaType;

import org.jupnp.support.model.TransportState;

/**
 * The browser fragment. Hosts the {@link ViewPager} of PhoneContentFragment
 * and BitPlayContentFragment, handles media player transport control.
 */
public class BrowserFragment extends BaseFragment implements IMetadataUpdate {

	public static final String TAG = AppConstants.APP_TAG + BrowserFragment.class.getSimpleName();

	@BindView(R.id.browser_fragment_view_pager)
	protected ViewPager contentPager;
	@BindView(R.id.browser_fragment_tabs)
	protected PagerSlidingTabStrip contentTabs;

	// mini player widgets
	@BindView(R.id.browser_fragment_mini_player)
	protected View miniPlayer;
	@BindView(R.id.mini_player_progress)
	protected ProgressBar miniPlayerProgress;
	@BindView(R.id.mini_player_play)
	protected ImageView miniPlay;
	@BindView(R.id.mini_player_song)
	protected TextView miniSong;
	@BindView(R.id.mini_player_artist)
	protected TextView miniArtist;

	/**
	 * Holds the requested tab so that setCurrentItem can be called before the view exists;
	 * onCreateView applies it to the pager.
	 */
	private int currentItem = 0;
	private ContentLocationAdapter contentLocationAdapter;
	/**
	 * Last transport state handled; onPlayerStateChanged returns early on a repeat of it. Starting
	 * at NO_MEDIA_PRESENT means the first different state always updates the bar.
	 */
	private TransportState playerState = TransportState.NO_MEDIA_PRESENT;
	private DMCControlService dmcControlService;
	/**
	 * Computed once in onCreate. The mini player can be shown only while this is true.
	 */
	private boolean isPortraitMode;

	/**
	 * @return the new BrowserFragment instance.
	 */
	public static BrowserFragment newInstance() {
		return new BrowserFragment();
	}

	@Override
	protected int getCurrentFragmentLayout() {
		return R.layout.fragment_browser;
	}

	@Override
	protected BaseFragment getCurrentFragmentInstance() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPortraitMode = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The child fragment manager is used because the pager's pages are nested inside this
		// fragment.
		contentLocationAdapter = new ContentLocationAdapter(getChildFragmentManager());

		// Connect with the DMCControlService instance.
		Intent dmcControlServiceIntent = new Intent(getActivity().getApplicationContext(),
				DMCControlService.class);
		// A false result means no connection will arrive, so the mini player buttons only log and
		// metadata never updates.
		if (!getActivity().getApplicationContext().bindService(dmcControlServiceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Unable to bind to DMCControlService");
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		/* config tab swipe content */
		contentPager.setAdapter(contentLocationAdapter);
		// Restores a tab chosen earlier through setCurrentItem, or the first tab by default.
		contentPager.setCurrentItem(currentItem);
		// Attached after setAdapter because the tab strip reads its tabs from the pager's adapter.
		contentTabs.setViewPager(contentPager);

		// Shows placeholder title and artist texts until metadata callbacks replace them.
		resetMediaInfo();

		return view;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		// The casts rely on the adapter returning a PhoneContentFragment at position 0 and a
		// BitPlayContentFragment at position 1.
		if (contentLocationAdapter != null) {
			((PhoneContentFragment)contentLocationAdapter.getItem(0)).doOnDestroy();
			((BitPlayContentFragment)contentLocationAdapter.getItem(1)).doOnDestroy();
		}
		if (dmcControlService != null) {
			dmcControlService.unregisterMetadataUpdateListener(this);
			dmcControlService = null;
		}
		// The binding made in onCreate is released even if the service has not arrived yet.
		getBaseActivity().getApplicationContext().unbindService(mServiceConnection);

		super.onDestroy();
	}


	/**
	 * Play previous content item.
	 */
	@OnClick(R.id.mini_player_prev)
	public void prevAction() {
		if (dmcControlService == null) {
			Log.e(TAG, "dmcControlService is null in prevAction()");
		} else {
			dmcControlService.playPrevious();
		}
	}

	/**
	 * Play/pause current content item.
	 */
	@OnClick(R.id.mini_player_play)
	public void playAction() {
		if (dmcControlService == null) {
			Log.e(TAG, "dmcControlService is null in playAction()");
		} else {
			// Acts as a toggle: while the service reports PLAYING it pauses, and any other state,
			// such as paused or stopped, asks it to play.
			if (dmcControlService.getCurrentTransportState() == TransportState.PLAYING) {
				dmcControlService.pause();
			} else {
				dmcControlService.play(false, false);
			}
		}
	}

	/**
	 * Play next content item.
	 */
	@OnClick(R.id.mini_player_next)
	public void nextAction() {
		Log.d(TAG, "nextAction() called");
		if (dmcControlService == null) {
			Log.e(TAG, "dmcControlService is null in nextAction()");
		} else {
			dmcControlService.playNext(false);
		}
	}

	/**
	 * Sets current tab item.
	 *
	 * @param currItem - current content tab item.
	 */
	public void setCurrentItem(int currItem) {
		currentItem = currItem;
		// The pager is null until onCreateView binds the views; in that case only the stored index
		// changes and is applied later.
		if (contentPager != null) {
			contentPager.setCurrentItem(currItem);
		}
	}

	/**
	 * Shows mini player.
	 *
	 * @param mediaType          - current media type.
	 * @param currentTransportState - current media transport state.
	 */
	public void showMiniPlayer(final MediaType mediaType,
							   final TransportState currentTransportState) {
		// This can be called from service callbacks after detachment, when the views may no longer
		// be usable.
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in showMiniPlayer");
		} else {
			getBaseActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Example: audio that is paused in portrait shows the bar, while an image,
					// landscape mode, or a STOPPED state hides it.
					if (mediaType != MediaType.IMAGE && isPortraitMode &&
							(
									currentTransportState.equals(TransportState.PLAYING) ||
											currentTransportState.equals(TransportState.PAUSED_PLAYBACK)
							)
							)
						// show mini player
						miniPlayer.setVisibility(View.VISIBLE);
					else {
						// hide mini player
						if (miniPlayer.getVisibility() != View.GONE) {
							miniPlayer.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Reset media info view.
	 */
	public void resetMediaInfo() {
		miniSong.setText(getString(R.string.player_songs_album_title));
		miniArtist.setText(getString(R.string.player_artist));
	}

	@Override
	public void onMediaTitleReceived(final String mediaTitle, MediaType mediaType) {
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in onMediaTitleReceived");
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					miniSong.setText(mediaTitle);
				}
			});
		}
	}

	@Override
	public void onAlbumNameReceived(final String albumName, MediaType mediaType) {
		// Album names are not displayed; only a call while detached is logged.
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in onAlbumNameReceived");
		}
	}

	@Override
	public void onArtistNameReceived(final String artistName, MediaType mediaType) {
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in onArtistNameReceived");
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					miniArtist.setText(artistName);
				}
			});
		}
	}

	@Override
	public void onProgressInfoReceived(final int currentProgress, final int totalProgress,
	                                   MediaType mediaType) {
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in onProgressInfoReceived");
		} else {
			if (miniPlayerProgress != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The max is set before the progress so that the progress is checked
						// against the new total; for example, 30 of 240 fills an eighth of the
						// bar.
						miniPlayerProgress.setMax(totalProgress);
						miniPlayerProgress.setProgress(currentProgress);
					}
				});
			}
		}
	}

	@Override
	public void onPlayerStateChanged(TransportState currentTransportState, MediaType mediaType) {
		// Repeated reports of the same state, such as PLAYING updates during playback, return here
		// without touching the views.
		if (currentTransportState != playerState) {
			Log.d(TAG, "onPlayerStateChanged() called with: playerState = [" +
					currentTransportState + "], mediaType = [" + mediaType + "]");
			playerState = currentTransportState;
		} else {
			return;
		}

		showMiniPlayer(mediaType, currentTransportState);

		// The icon shows what a tap will do: pause while playing, play while paused. Other states
		// leave the icon as it was.
		if (currentTransportState == TransportState.PLAYING) {
			updatePlayIcon(R.drawable.icon_player_mini_pause);
		} else if (currentTransportState == TransportState.PAUSED_PLAYBACK) {
			updatePlayIcon(R.drawable.icon_player_mini_play);
		}
	}

	private void updatePlayIcon(final int imageResourceId) {
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in onPlayerStateChanged");
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked because unbind sets this field to null once the view is torn down.
					if (miniPlay != null) {
						miniPlay.setImageResource(imageResourceId);
					}
				}
			});
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DMCControlService.DMCControlBinder binder =
					(DMCControlService.DMCControlBinder) service;
			dmcControlService = binder.getService();
			if (dmcControlService != null) {
				// Only the metadata listener is registered; onServiceDisconnected leaves the field
				// as it is.
				dmcControlService.registerMetadataUpdateListener(BrowserFragment.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

}
