/*
 * Plays media from both lists of the browser screen: the phone's own media, which the phone serves
 * to the box, and the box's media, browsed from the box's server. Each test connects and opens a
 * drawer entry through connectAndOpen, then reads and taps the rows of the RecyclerView it
 * returns, waiting with host.runUntil because listings arrive asynchronously. Results are checked
 * in the box's printed output, where its renderer reports what it fetched and played. Before each
 * test setUp resets the phone server's prepared flag by reflection.
 */
package com.welreto;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.welreto.dlna.dms.ContentTree;
import com.welreto.ui.fragments.BitPlayContentFragment;
import com.welreto.ui.fragments.BrowserFragment;
import com.welreto.ui.fragments.PhoneContentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.container.Container;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Each test is a new start of the app: its process-wide phone server is not prepared yet.
        java.lang.reflect.Field prepared = PhoneContentFragment.class.getDeclaredField("serverPrepared");
        prepared.setAccessible(true);
        prepared.set(null, false);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The texts of the list's rows, in order. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.file_element_text_view)).getText().toString());
        }
        return rows;
    }

    private boolean shows(RecyclerView list, String... rows) {
        // Returns whether the exact rows, in this order, showed within twenty seconds; callers
        // assert the result.
        return host.runUntil(() -> rows(list).equals(Arrays.asList(rows)), 20000);
    }

    private void click(RecyclerView list, String row) {
        // A row that is not shown gives index -1, a null child and an exception.
        list.getChildAt(rows(list).indexOf(row)).performClick();
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    /** Connects, then opens the menu entry, which shows the browser's page with the list. */
    private RecyclerView connectAndOpen(int menuEntry, int page, int listId) throws Exception {
        AndroidHost.startBox("2.0");
        assertTrue(host.connect());
        host.current().findViewById(menuEntry).performClick();
        host.step();
        // Page 0 holds the phone's list and page 1 holds the box's list.
        assertEquals(page, ((ViewPager) host.current().findViewById(R.id.browser_fragment_view_pager)).getCurrentItem());
        return (RecyclerView) host.current().findViewById(listId);
    }

    /** Pulls the list down: the spinner shows, the page's listener reloads, the spinner stops. */
    private void pullToRefresh(int swipeId, Class<? extends SwipeRefreshLayout.OnRefreshListener> page) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) host.current().findViewById(swipeId);
        // setRefreshing does not call the listener, so onRefresh is called by hand below on the
        // page of the given class.
        swipe.setRefreshing(true);
        BrowserFragment browser = (BrowserFragment) host.current().getFragmentManager().findFragmentByTag(BrowserFragment.TAG);
        // The pages are child fragments of the browser; only the one of the asked class is
        // refreshed.
        for (android.app.Fragment fragment : browser.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                page.cast(fragment).onRefresh();
            }
        }
        // The page's reload must turn refreshing off, or this fails after twenty seconds.
        assertTrue(host.runUntil(() -> !swipe.isRefreshing(), 20000));
    }

    private boolean boxSays(String text) {
        return host.runUntil(() -> {
            try {
                // An IOException while reading the output counts as not yet seen, so the wait goes
                // on.
                return AndroidHost.boxOutput().contains(text);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 20000);
    }

    @Test
    public void phoneMediaListsAndASongPlaysOnTheBoxFromThePhone() throws Exception {
        // The phone media is added before connecting, so the first listing already has it.
        host.addPhoneMedia();
        RecyclerView list = connectAndOpen(R.id.menu_phone_content, 0, R.id.phone_content_recycler_view);
        assertTrue(shows(list, "Audio", "Image", "Video"));
        click(list, "Video");
        assertTrue(shows(list, "...", "Phone Clip"));
        click(list, "...");
        assertTrue(shows(list, "Audio", "Image", "Video"));
        click(list, "Image");
        assertTrue(shows(list, "...", "Phone Picture"));
        // the image's file name has a space, which its URL must carry encoded
        click(list, "Phone Picture");
        // A fetch by the box shows the phone served the image at its encoded URL.
        assertTrue(boxSays("renderer: fetched 512 bytes from http://10.77.0.1:"));
        click(list, "...");
        assertTrue(shows(list, "Audio", "Image", "Video"));
        click(list, "Audio");
        assertTrue(shows(list, "...", "Phone One", "Phone Two"));
        // A refresh of the phone page keeps the folder and its rows.
        pullToRefresh(R.id.phone_content_swipe_refresh_layout, PhoneContentFragment.class);
        assertTrue(shows(list, "...", "Phone One", "Phone Two"));

        click(list, "Phone Two");
        assertTrue(boxSays("renderer: fetched 32044 bytes from http://10.77.0.1:"));
        assertTrue(boxSays("renderer: PLAYING at 00:00:00 of 00:00:04 http://10.77.0.1:"));
        // The full player and the mini player must both show the song and artist from the phone's
        // media data.
        assertTrue(host.runUntil(() -> text(R.id.fragment_player_media_title).equals("Phone Two")
                && text(R.id.fragment_player_media_artist).equals("Artist Two")
                && text(R.id.mini_player_song).equals("Phone Two") && text(R.id.mini_player_artist).equals("Artist Two"), 20000));
    }

    /** The phone server's root: how many containers it holds and the child count it states. */
    private static String root() {
        Container root = ContentTree.getRootNode().getContainer();
        // Comparing this string before and after a step tells whether anything was published to
        // the root again.
        return root.getContainers().size() + " containers, " + root.getChildCount() + " children";
    }

    private boolean rootStays(String root) {
        // runUntil succeeds as soon as the root differs, so the negation is true only if the root
        // stayed the same for the whole two seconds.
        return !host.runUntil(() -> !root().equals(root), 2000);
    }

    @Test
    public void phoneMediaIsPublishedOnceForLaterAndRecreatedScreens() throws Exception {
        // Only one audio file, with no image or video, so just the audio container gets content.
        MediaStoreHost.add(AndroidHost.wav(new File(Files.createTempDirectory("phone-media").toFile(), "one.wav"), 4),
                "audio/wav", "Phone One", "Artist One", 4000);
        RecyclerView list = connectAndOpen(R.id.menu_phone_content, 0, R.id.phone_content_recycler_view);
        assertTrue(shows(list, "Audio", "Image", "Video"));
        click(list, "Audio");
        assertTrue(shows(list, "...", "Phone One"));
        String published = root();
        // a phone without images: the page made anew on coming back publishes nothing again
        host.current().findViewById(R.id.menu_info).performClick();
        host.step();
        // No step follows this click, because rootStays runs the host while it watches the root.
        host.current().findViewById(R.id.menu_phone_content).performClick();
        assertTrue(rootStays(published));
        // a configuration change: the page comes back from its saved state, and a new one beside it
        host.recreate();
        assertTrue(rootStays(published));
    }

    @Test
    public void boxMediaBrowsesAndAnItemPlaysOnTheBox() throws Exception {
        RecyclerView list = connectAndOpen(R.id.menu_bitplay_content, 1, R.id.bit_play_content_recycler_view);
        assertTrue(shows(list, "Music", "Box Three"));
        click(list, "Music");
        assertTrue(shows(list, "...", "Box One", "Box Two"));
        // Splitting gives one more piece than the number of times the line was printed, e.g. two
        // browse lines give three pieces, so one refresh adds one piece.
        int browsed = AndroidHost.boxOutput().split("server: browse Music BrowseDirectChildren").length;
        pullToRefresh(R.id.bit_play_content_swipe_refresh_layout, BitPlayContentFragment.class);
        assertEquals(browsed + 1, AndroidHost.boxOutput().split("server: browse Music BrowseDirectChildren").length);
        assertTrue(shows(list, "...", "Box One", "Box Two"));
        click(list, "...");
        assertTrue(shows(list, "Music", "Box Three"));
        click(list, "Music");
        assertTrue(shows(list, "...", "Box One", "Box Two"));

        click(list, "Box One");
        // Box items come from the box's own server, with the space in the name sent as %20.
        assertTrue(boxSays("renderer: PLAYING at 00:00:00 of 00:00:04 http://10.77.0.2/media/Music/Box%20One.wav"));
        // The playlist is the list played from: next plays the following row.
        host.current().findViewById(R.id.mini_player_next).performClick();
        assertTrue(boxSays("renderer: PLAYING at 00:00:00 of 00:00:04 http://10.77.0.2/media/Music/Box%20Two.wav"));
    }
}
