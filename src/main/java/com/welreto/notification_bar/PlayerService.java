/*
 * Keeps an ongoing playback notification with play/pause, next and previous buttons in step with a
 * DMCControlService. onCreate binds to that service and registers a receiver for the three button
 * broadcasts. Once the connection arrives, this service registers itself as metadata listener and
 * builds the notification. Metadata and player-state callbacks then edit the shared RemoteViews
 * and re-post the notification under one fixed ID, while button broadcasts are routed back to the
 * control service. onTaskRemoved stops playback and the service, and onDestroy cancels the
 * notification and releases the receiver, the listener and the binding.
 */
package com.welreto.notification_bar;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmc.interfaces.IMetadataUpdate;
import com.welreto.ui.activities.MainActivity;
import com.welreto.utils.Log;
import com.welreto.utils.MediaType;

import org.jupnp.support.model.TransportState;

public class PlayerService extends Service implements IMetadataUpdate {
	public static final String TAG = AppConstants.APP_TAG + PlayerService.class.getSimpleName();
	/**
	 * One fixed ID, so every notify replaces the same notification and cancel removes it.
	 */
	public static final int NOTIFICATION_ID_PLAYBACK_SERVICE_STATUS = 1;

	private DMCControlService dmcControlService;
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private Notification notification;

	/**
	 * Set when buildNotification creates the views and cleared only by cancelNotificationBar.
	 */
	private boolean isNotificationVisible = false;
	private final IBinder binder = new PlayerBinder();

	public PlayerService() {
	}

	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DMCControlService.DMCControlBinder binder = (DMCControlService.DMCControlBinder) service;
			dmcControlService = binder.getService();
			if (dmcControlService != null) {
				dmcControlService.registerMetadataUpdateListener(PlayerService.this);
				// buildNotification only creates the notification; it first appears when a
				// metadata or state callback calls updateNotification.
				buildNotification();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent dmcIntent = new Intent(getApplicationContext(), DMCControlService.class);
		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		if (!getApplicationContext().bindService(dmcIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Unable to bind to DMCControlService");
		}
		IntentFilter commandIntentFilter = new IntentFilter();
		commandIntentFilter.addAction(IntentKeys.PLAY_PAUSE_NOTIFICATION_BAR_TAG);
		commandIntentFilter.addAction(IntentKeys.NEXT_NOTIFICATION_BAR_TAG);
		commandIntentFilter.addAction(IntentKeys.PREVIOUS_NOTIFICATION_BAR_TAG);
		registerReceiver(commandReceiver, commandIntentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent,
		// which may then be null, is ignored.
		return START_STICKY;
	}

	private void updateNotification() {
		// Does nothing until buildNotification has run, so updates before that are dropped.
		if (notificationManager != null && notification != null)
			notificationManager.notify(NOTIFICATION_ID_PLAYBACK_SERVICE_STATUS, notification);
	}

	@SuppressLint("NewApi")
	private void buildNotification() {
		// Builds only once: the flag then stays true until cancelNotificationBar, so a repeated
		// connection keeps the existing views and their text.
		if (!isNotificationVisible || notification == null) {
			remoteViews = new RemoteViews(getPackageName(), R.layout.player_notification_bar);
			// All three PendingIntents use request code 0 but different actions, so the system
			// keeps them apart.
			final PendingIntent btPlayPauseIntent = PendingIntent.getBroadcast(this, 0, new Intent(IntentKeys.PLAY_PAUSE_NOTIFICATION_BAR_TAG), 0);
			remoteViews.setOnClickPendingIntent(R.id.notification_bar_play, btPlayPauseIntent);
			PendingIntent btNextIntent = PendingIntent.getBroadcast(this, 0, new Intent(IntentKeys.NEXT_NOTIFICATION_BAR_TAG), 0);
			remoteViews.setOnClickPendingIntent(R.id.notification_bar_next, btNextIntent);
			final PendingIntent btPreviousIntent = PendingIntent.getBroadcast(this, 0, new Intent(IntentKeys.PREVIOUS_NOTIFICATION_BAR_TAG), 0);
			remoteViews.setOnClickPendingIntent(R.id.notification_bar_previous, btPreviousIntent);
			isNotificationVisible = true;
			Intent notificationIntent = new Intent(this, MainActivity.class);
			// SINGLE_TOP reuses MainActivity if it is already on top instead of stacking another
			// copy.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification = new Notification.Builder(this)
					.setAutoCancel(false)
					.setOngoing(true)
					.setContent(remoteViews)
					.setSmallIcon(R.drawable.icon_player_mini_play)
					.setContentIntent(contentIntent)
					.build();
		}
	}

	private void next() {
		if (dmcControlService == null) {
			Log.e(TAG, "dmcControlService is null in next()");
		} else {
			dmcControlService.playNext(false);
		}
	}

	private void previous() {
		if (dmcControlService == null) {
			Log.e(TAG, "dmcControlService is null in previous()");
		} else {
			dmcControlService.playPrevious();
		}
	}

	private void cancelNotificationBar() {
		// Clearing the flag lets a later buildNotification create fresh views.
		notificationManager.cancel(NOTIFICATION_ID_PLAYBACK_SERVICE_STATUS);
		isNotificationVisible = false;
	}

	private void playPause() {
		if (dmcControlService != null && remoteViews != null) {
			// Only PLAYING and PAUSED_PLAYBACK toggle; in any other state, such as STOPPED, the
			// button does nothing.
			if (dmcControlService.getCurrentTransportState() == TransportState.PLAYING) {
				dmcControlService.pause();
			} else if (dmcControlService.getCurrentTransportState() == TransportState.PAUSED_PLAYBACK) {
				dmcControlService.play(false, false);
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {

	}

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (IntentKeys.NEXT_NOTIFICATION_BAR_TAG.equals(action)) {
				next();
			} else if (IntentKeys.PLAY_PAUSE_NOTIFICATION_BAR_TAG.equals(action)) {
				playPause();
			} else if (IntentKeys.PREVIOUS_NOTIFICATION_BAR_TAG.equals(action)) {
				previous();
			}
		}
	};

	@Override
	public void onMediaTitleReceived(String mediaTitle, MediaType mediaType) {
		// A null title shows the unknown-song text, but an empty string is shown as it is.
		if (mediaTitle != null)
			remoteViews.setTextViewText(R.id.notification_bar_name, mediaTitle);
		else
			remoteViews.setTextViewText(R.id.notification_bar_name, getString(R.string.player_unknown_song));
		updateNotification();
	}

	@Override
	public void onAlbumNameReceived(String albumName, MediaType mediaType) {

	}

	@Override
	public void onArtistNameReceived(String artistName, MediaType mediaType) {
		// TextUtils.isEmpty treats null and empty alike, hiding the artist line for both.
		if (!TextUtils.isEmpty(artistName)) {
			remoteViews.setTextViewText(R.id.notification_bar_artist, artistName);
			remoteViews.setViewVisibility(R.id.notification_bar_artist, View.VISIBLE);
		} else
			remoteViews.setViewVisibility(R.id.notification_bar_artist, View.GONE);
		updateNotification();
	}

	@Override
	public void onProgressInfoReceived(int timeSeconds, int durationSeconds, MediaType mediaType) {
	}

	@Override
	public void onPlayerStateChanged(TransportState state, MediaType mediaType) {
		if (remoteViews != null) {
			// Only PAUSED_PLAYBACK shows the play icon; every other state, including STOPPED,
			// shows pause.
			if (state == TransportState.PAUSED_PLAYBACK) {
				remoteViews.setImageViewResource(R.id.notification_bar_play, R.drawable.icon_player_mini_play);
			} else {
				remoteViews.setImageViewResource(R.id.notification_bar_play, R.drawable.icon_player_mini_pause);
			}
			updateNotification();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		cancelNotificationBar();
		// Unregistering stops button broadcasts from being delivered to a destroyed service.
		unregisterReceiver(commandReceiver);
		// The listener is removed before unbinding so no metadata callbacks arrive after
		// destruction. Unbinding happens even if the connection has not arrived yet, so it never
		// arrives afterwards.
		if (dmcControlService != null) {
			dmcControlService.unregisterMetadataUpdateListener(this);
			dmcControlService = null;
		}
		getApplicationContext().unbindService(mServiceConnection);
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (dmcControlService != null) {
			// Stops playback through the control service when the app's task is removed; stopSelf
			// then lets onDestroy run once no client remains bound.
			dmcControlService.stop();
		}
		cancelNotificationBar();
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}
}
