/*
 * Lists the BitPlay folder in a RecyclerView with swipe-to-refresh, fed by DMCControlService.
 * onCreate builds the adapter and binds the service. Once connected, the fragment registers as
 * player and browse listener, then either shows the list the service already holds or asks it to
 * browse the folder. Browse results reach onMediaBrowseUpdate, which stops the spinner and pushes
 * the items to the adapter on the UI thread. onDestroy unregisters both listeners and unbinds, and
 * the activity's shared loading view is hidden on play, pause, refresh or restored state.
 */
package com.welreto.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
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
import com.welreto.dlna.dmc.interfaces.IPlayerResponse;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.ui.adapters.ContentAdapter;
import com.welreto.utils.Log;

import java.util.ArrayList;

/**
 * The fragment listing the BitPlay folder content.
 */
public class BitPlayContentFragment extends BaseFragment implements
                                                         SwipeRefreshLayout.OnRefreshListener,
                                                         IPlayerResponse,
                                                         IMediaBrowseUpdate {

	private static final String TAG = AppConstants.APP_TAG + BitPlayContentFragment.class.getSimpleName();

	@BindView(R.id.bit_play_content_recycler_view)
	RecyclerView bitPlayContentRecyclerView;
	@BindView(R.id.bit_play_content_swipe_refresh_layout)
	SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Created in onCreate before binding starts, so onServiceConnected finds it; once doOnDestroy
	 * clears it, browse results and initData leave the list untouched.
	 */
	private ContentAdapter bitPlayContentAdapter;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onDestroy; every use checks it for
	 * null first.
	 */
	private DMCControlService dmcControlService;
	/**
	 * Found in the host activity's layout, not in this fragment's inflated view.
	 */
	protected View loadingView;

	/**
	 * @return the new BitPlayContentFragment instance.
	 */
	public static BitPlayContentFragment newInstance() {
		BitPlayContentFragment fragment = new BitPlayContentFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected int getCurrentFragmentLayout() {
		return R.layout.fragment_content_bitplay;
	}

	@Override
	protected BaseFragment getCurrentFragmentInstance() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitPlayContentAdapter = new ContentAdapter(false);

		// Connect with the DMCControlService instance.
		Intent dmcControlServiceIntent = new Intent(getBaseActivity().getApplicationContext(),
				DMCControlService.class);
		// The binding goes through the application context. A false result means no connection
		// callback will come, so dmcControlService stays null and refresh only stops its spinner.
		if (!getBaseActivity().getApplicationContext().bindService(dmcControlServiceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Unable to bind to DMCControlService");
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Looked up on the activity, so the activity must already have set its content view by the
		// time this fragment is inflated.
		loadingView = getActivity().findViewById(R.id.main_activity_loading);

		// configure the bit play content recycler view
		bitPlayContentRecyclerView.setLayoutManager(
				new LinearLayoutManager(getBaseActivity().getApplicationContext(),
					LinearLayoutManager.VERTICAL, false));
		bitPlayContentRecyclerView.setAdapter(bitPlayContentAdapter);
		// When the fragment is rebuilt from saved state, the loading overlay is hidden at once
		// instead of waiting for a play, pause or browse callback.
		if (savedInstanceState != null) {
			loadingView.setVisibility(View.GONE);
		}

		swipeRefreshLayout.setOnRefreshListener(this);

		return view;
	}

	@Override
	public void onRefresh() {
		// A user pull has started a refresh, so the full-screen loading view is hidden in favour
		// of the swipe spinner.
		if (swipeRefreshLayout.isRefreshing()) {
			loadingView.setVisibility(View.GONE);
		}
		// If the service is not connected yet, nothing is requested and the spinner is stopped
		// here. Otherwise onMediaBrowseUpdate stops it.
		if (dmcControlService != null) {
			dmcControlService.refreshFolder(true);
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Initializes the adapter data.
	 */
	private void initData() {
		if (bitPlayContentAdapter != null && dmcControlService != null) {
			// Starts a browse with the folder id "0"; the result comes back asynchronously through
			// onMediaBrowseUpdate.
			dmcControlService.browseBitPlayFolderContent("0");
		}
	}

	/**
	 * On fragment final destruction, free resources
	 */
	public void doOnDestroy() {
		// Called from BrowserFragment.onDestroy, which reaches this page through its pager
		// adapter.
		bitPlayContentAdapter = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPlayerPlay() {
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onPlayerPause() {
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dmcControlService != null) {
			dmcControlService.unregisterPlayerCommandsListener(this);
			dmcControlService.unregisterMediaBrowseUpdateListener(this);

			dmcControlService = null;
		}
		// The binding made in onCreate is released even if the service never arrived or has
		// disconnected.
		getBaseActivity().getApplicationContext().unbindService(mServiceConnection);
	}

	@Override
	public void onMediaBrowseUpdate(final ArrayList<ContentItem> items, boolean isBitPlayContent,
	                                boolean isError, final String containerSelectedId) {
		// Service callbacks can arrive after the fragment has left its activity; then the update
		// is logged and dropped.
		if (!isAdded() || getActivity() == null) {
			Log.e(TAG, "fragment not added in onMediaBrowseUpdate");
		} else {
			// The spinner is stopped for every result, errors included; the change is posted to
			// the UI thread because this callback may run on another thread.
			getBaseActivity().runOnUiThread(new Runnable() {
				public void run() {
					final boolean isRefreshing = swipeRefreshLayout.isRefreshing();
					if (isRefreshing) {
						swipeRefreshLayout.setRefreshing(false);
					}
				}
			});

			// Only error-free BitPlay results replace the list; any other result just ends the
			// refresh.
			if (isBitPlayContent && !isError) {
				Log.d(TAG, "success onMediaBrowseUpdate bitplay");
				this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again inside the runnable because doOnDestroy may clear the
						// adapter between posting and running.
						if (bitPlayContentAdapter != null) {
							bitPlayContentAdapter.setContentItems(items);
						}
					}
				});

			}
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DMCControlService.DMCControlBinder binder =
					(DMCControlService.DMCControlBinder) service;
			dmcControlService = binder.getService();
			if (dmcControlService != null) {
				if (bitPlayContentAdapter != null) {
					// The adapter gets the service reference only here, so it has none until the
					// connection arrives.
					bitPlayContentAdapter.setDmcControlService(dmcControlService);
				}
				dmcControlService.registerPlayerCommandsListener(BitPlayContentFragment.this);
				dmcControlService.registerMediaBrowseUpdateListener(BitPlayContentFragment.this);
				ArrayList<ContentItem> bitPlayContentList =
						dmcControlService.getBitPlayContentList();
				// A missing or empty cached list triggers a fresh browse. Otherwise the service's
				// existing list is shown without browsing again.
				if (bitPlayContentList == null || bitPlayContentList.size() == 0) {
					initData();
				} else {
					if (bitPlayContentAdapter != null) {
						bitPlayContentAdapter.setContentItems(bitPlayContentList);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the reference makes onRefresh, initData and onDestroy skip the service;
			// onDestroy still unbinds.
			dmcControlService = null;
		}
	};

}
