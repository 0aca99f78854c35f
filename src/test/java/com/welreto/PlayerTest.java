/*
 * Checks the player controls, the volume controls and the playback notification against a box that
 * prints each playback state it reaches. playBoxSong starts the box, connects, opens the box's
 * list and plays Box One from Music. expect searches the output only past the position held in
 * seen, so the expected lines must appear in the order they are expected. untilPlaying waits for
 * DMCControlService to report PLAYING before a pause is sent.
 */
package com.welreto;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.manager.SettingsManager;
import com.welreto.notification_bar.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the row of the box's list that shows the text, once it is listed. */
    private void tapRow(String text) {
        // The check reruns inside runUntil, so a row not yet listed returns false and is looked
        // for again; matching uses contains, not equality.
        assertTrue(text, host.runUntil(() -> {
            RecyclerView list = host.current().findViewById(R.id.bit_play_content_recycler_view);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.file_element_text_view)).getText().toString().contains(text)) {
                    return row.performClick();
                }
            }
            return false;
        }, 10000));
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Drawables are compared by the resource id they were created from, through Robolectric's
        // shadow.
        return shadowOf(((ImageView) host.current().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        // The step first lets pending UI work run; performClick returns false when the view has no
        // click listener, and that fails the test.
        host.step();
        assertTrue(host.current().findViewById(id).performClick());
    }

    /** Waits until the box prints the text after what was expected before. */
    private void expect(String text) {
        assertTrue(text, host.runUntil(() -> {
            try {
                // Searching from seen makes a repeated line count again: if a match starts at 100
                // and is 50 characters long, seen becomes 150 and the next match must come later.
                int at = AndroidHost.boxOutput().indexOf(text, seen);
                if (at >= 0) {
                    seen = at + text.length();
                }
                return at >= 0;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 15000));
    }

    /**
     * Set to the output's length before connecting, so text printed earlier, before this test, is
     * never matched.
     */
    private int seen;

    /** Lets the box's events reach the app until it knows that the box plays. */
    private void untilPlaying() {
        // A condition that never holds just runs the host for a full second, letting the box's
        // events arrive.
        host.runUntil(() -> false, 1000);
        assertTrue(host.runUntil(() -> host.service(DMCControlService.class).getCurrentTransportState() == TransportState.PLAYING, 5000));
    }

    private void playBoxSong() throws Exception {
        AndroidHost.startBox("2.0");
        seen = AndroidHost.boxOutput().length();
        assertTrue(host.connect());
        host.current().findViewById(R.id.menu_bitplay_content).performClick();
        tapRow("Music");
        tapRow("Box One");
        expect("PLAYING at 00:00:00 of 00:00:04 " + ONE);
    }

    private static final String ONE = "http://10.77.0.2/media/Music/Box%20One.wav";
    private static final String TWO = "http://10.77.0.2/media/Music/Box%20Two.wav";

    @Test
    public void playerControlsActOnTheBoxAndFollowItsEvents() throws Exception {
        playBoxSong();
        assertTrue(host.runUntil(() -> text(R.id.fragment_player_media_title).equals("Box One")
                && text(R.id.mini_player_song).equals("Box One") && text(R.id.fragment_player_media_artist).equals("Artist One")
                && text(R.id.mini_player_artist).equals("Artist One") && icon(R.id.fragment_player_play) == R.drawable.icon_player_mini_pause
                && icon(R.id.mini_player_play) == R.drawable.icon_player_mini_pause, 5000));
        // Next and prev are pressed on different players, full and mini, so both are checked to
        // send commands.
        click(R.id.fragment_player_next);
        expect("PLAYING at 00:00:00 of 00:00:04 " + TWO);
        assertTrue(host.runUntil(() -> text(R.id.fragment_player_media_artist).equals("Artist Two"), 2000));
        click(R.id.mini_player_prev);
        expect("PLAYING at 00:00:00 of 00:00:04 " + ONE);
        // The pause below needs the app to know that the box is playing first.
        untilPlaying();
        click(R.id.fragment_player_play);
        expect("PAUSED_PLAYBACK at");
        assertTrue(host.runUntil(() -> icon(R.id.fragment_player_play) == R.drawable.icon_player_mini_play
                && icon(R.id.mini_player_play) == R.drawable.icon_player_mini_play, 5000));
        SeekBar bar = host.current().findViewById(R.id.fragment_player_time_seek_bar);
        bar.setProgress(1);
        // setProgress alone sends nothing; the stop-tracking callback seeks, here to one second,
        // as 00:00:01 shows.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        expect("PAUSED_PLAYBACK at 00:00:01 of 00:00:04 " + ONE);
        assertTrue(host.runUntil(() -> text(R.id.fragment_player_current_duration_text_view).equals("00:01")
                && text(R.id.fragment_player_total_duration_text_view).equals("00:04"), 5000));
        click(R.id.mini_player_play);
        // Play resumes from the seek position.
        expect("PLAYING at 00:00:01 of 00:00:04 " + ONE);
        // the track ends and the next one plays; with repeat all, the last one goes on to the first
        expect("PLAYING at 00:00:00 of 00:00:04 " + TWO);
        click(R.id.player_fragment_repeat);
        // The second press reaches repeat all, as the icon check shows; the state after the first
        // press is not checked.
        click(R.id.player_fragment_repeat);
        assertEquals(R.drawable.icon_player_repeat_all, icon(R.id.player_fragment_repeat));
        expect("PLAYING at 00:00:00 of 00:00:04 " + ONE);
        assertTrue(host.runUntil(() -> text(R.id.mini_player_song).equals("Box One"), 5000));
    }

    @Test
    public void theNextSongComesFromThePlayingFolderAfterAnotherIsBrowsed() throws Exception {
        playBoxSong();
        untilPlaying();
        // Going up shows another list, but the next song must still come from Music.
        tapRow("...");
        assertTrue(host.runUntil(() -> host.service(DMCControlService.class).getBitPlayContainerSelectedList().size() == 1, 10000));
        // the song ends and the next one of Music plays; going back then finds the first again
        expect("PLAYING at 00:00:00 of 00:00:04 " + TWO);
        click(R.id.mini_player_prev);
        expect("PLAYING at 00:00:00 of 00:00:04 " + ONE);
    }

    @Test
    public void volumeButtonsAndBarSetTheBoxVolumeAndShowItsValue() throws Exception {
        AndroidHost.startBox("2.0");
        seen = AndroidHost.boxOutput().length();
        host.setWifi(true, AndroidHost.SSID);
        // The stored volume is set before launch, and the box then prints volume 60 on start.
        SettingsManager.getInstance().setVolume(60);
        host.launch();
        expect("renderer: volume 60\n");
        SeekBar bar = host.current().findViewById(R.id.fragment_player_vol_seek_bar);
        assertTrue(host.runUntil(() -> bar.getProgress() == 60, 5000));
        click(R.id.fragment_player_vol_max);
        // One tap on max raises the volume from 60 to 63.
        expect("renderer: volume 63\n");
        assertTrue(host.runUntil(() -> bar.getProgress() == 63, 5000));
        assertTrue(host.current().findViewById(R.id.fragment_player_vol_max).performLongClick());
        expect("renderer: volume 100\n");
        host.step();
        assertTrue(host.current().findViewById(R.id.fragment_player_vol_min).performLongClick());
        // The newline in the expected text keeps "volume 1" from matching inside "volume 100".
        expect("renderer: volume 1\n");
        bar.setProgress(3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        expect("renderer: volume 3\n");
        // Moving the bar to 3 also updates the stored volume.
        assertTrue(host.runUntil(() -> SettingsManager.getInstance().getVolume() == 3, 5000));
        click(R.id.fragment_player_vol_min);
        // A tap on min from 3 goes to 1, not lower.
        expect("renderer: volume 1\n");
        assertTrue(host.runUntil(() -> bar.getProgress() == 1, 5000));
    }

    private View notificationView() {
        Notification notification = shadowOf((NotificationManager) host.current().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerService.NOTIFICATION_ID_PLAYBACK_SERVICE_STATUS);
        // The notification's views are built into a FrameLayout so that its texts and icons can be
        // read like any view; the result is null until a notification is posted.
        return notification == null ? null : notification.contentView.apply(host.current(), new FrameLayout(host.current()));
    }

    private boolean notificationShows(String title, String artist, int playIcon) {
        return host.runUntil(() -> {
            View view = notificationView();
            return view != null && title.equals(((TextView) view.findViewById(R.id.notification_bar_name)).getText().toString())
                    && artist.equals(((TextView) view.findViewById(R.id.notification_bar_artist)).getText().toString())
                    && shadowOf(((ImageView) view.findViewById(R.id.notification_bar_play)).getDrawable()).getCreatedFromResId() == playIcon;
        }, 5000);
    }

    private void clickNotification(int id) {
        host.step();
        // The view is built again from the latest notification before each click.
        assertTrue(notificationView().findViewById(id).performClick());
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsActOnTheBox() throws Exception {
        playBoxSong();
        // The play button shows the pause icon while the song plays and the play icon once it is
        // paused.
        assertTrue(notificationShows("Box One", "Artist One", R.drawable.icon_player_mini_pause));
        untilPlaying();
        clickNotification(R.id.notification_bar_play);
        expect("PAUSED_PLAYBACK at");
        assertTrue(notificationShows("Box One", "Artist One", R.drawable.icon_player_mini_play));
        clickNotification(R.id.notification_bar_play);
        expect("PLAYING at");
        clickNotification(R.id.notification_bar_next);
        expect("PLAYING at 00:00:00 of 00:00:04 " + TWO);
        assertTrue(notificationShows("Box Two", "Artist Two", R.drawable.icon_player_mini_pause));
        clickNotification(R.id.notification_bar_previous);
        expect("PLAYING at 00:00:00 of 00:00:04 " + ONE);
    }
}
