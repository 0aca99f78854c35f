/*
 * Drives MainActivity's settings screens under Robolectric against the box that setUp starts,
 * reading the screen only through its visible RecyclerView. list() finds that RecyclerView, and
 * rows() turns each of its rows into a string of its texts with a check-mark suffix. shows() waits
 * for an exact list of such strings and then asserts it, and tap() clicks a row found by its
 * string. So every tap needs its row on screen first. setUp must start the box before the host
 * connects, and tearDown stops the host after each test.
 */
package com.welreto;

import android.app.Fragment;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welreto.manager.PersistenceManager;
import com.welreto.network.responses.AudisonOption;
import com.welreto.network.responses.AudisonSettings;
import com.welreto.ui.activities.MainActivity;
import com.welreto.ui.fragments.SettingsCategoryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startBox("2.0");
        host = new AndroidHost();
        assertTrue(host.connect());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private View view(int id) {
        return host.current().findViewById(id);
    }

    /** The settings list on screen: the last one in the content area within the window's bounds. */
    private ViewGroup list() {
        return list(view(R.id.main_activity_menu_parent), null);
    }

    /**
     * Depth-first search: a RecyclerView whose getGlobalVisibleRect is true ends the search in
     * that branch. Each later child's result replaces found, so the last visible list in child
     * order wins, while a hidden one is searched into like any ViewGroup. The result is null when
     * no list is visible.
     */
    private static ViewGroup list(View view, ViewGroup found) {
        if (view instanceof RecyclerView && view.getGlobalVisibleRect(new Rect())) {
            return (ViewGroup) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = list(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Each row's texts joined by " | "; an option with the check mark ends in " *". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list().getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    texts.add(((TextView) row.getChildAt(j)).getText().toString());
                }
            }
            View check = row.findViewById(R.id.settings_item_option_check);
            // Category rows have no check view, so they never end in " *". In an options list only
            // the chosen option shows it, as in "Flat *" above "Rock".
            rows.add(String.join(" | ", texts) + (check != null && check.getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }

    private void shows(String... rows) {
        List<String> expected = Arrays.asList(rows);
        // runUntil gives the screen up to 10000 ms to settle; the assertEquals after it then
        // reports the rows actually shown.
        host.runUntil(() -> expected.equals(rows()), 10000);
        assertEquals(expected, rows());
    }

    private void tap(String row) {
        // indexOf gives -1 for a row not on screen, for which getChildAt returns null and the
        // click throws, so callers wait with shows() first.
        list().getChildAt(rows().indexOf(row)).performClick();
    }

    private Fragment progress() {
        // The fragment shown while a save runs; null once it has been removed.
        return host.current().getFragmentManager().findFragmentByTag("PROGRESS_TAG");
    }

    @Test
    public void showsTheBoxSettingsAndSavesAnOption() {
        view(R.id.menu_settings).performClick();
        shows("Equalizer | Flat", "Loudness | On");
        ViewGroup tabs = (ViewGroup) ((ViewGroup) view(R.id.fragment_settings_tabs)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Audio", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("System", ((TextView) tabs.getChildAt(1)).getText().toString());
        tap("Equalizer | Flat");
        shows("Flat *", "Rock", "Jazz");

        tap("Rock");
        // Runs the transaction the tap queued, so the progress fragment and its view exist before
        // they are read.
        host.current().getFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, progress().getView().findViewById(R.id.progress_view).getVisibility());
        // The check moves only once the save has finished, and by then the progress fragment is
        // gone.
        shows("Flat", "Rock *", "Jazz");
        assertNull(progress());

        // The next fetch brings the saved value from the box.
        Object first = PersistenceManager.getInstance().getAudisonSystem();
        view(R.id.menu_settings).performClick();
        // Compares by identity, so any newly stored object counts, even one with equal values.
        assertTrue(host.runUntil(() -> PersistenceManager.getInstance().getAudisonSystem() != first, 10000));
        AudisonSettings audio = (AudisonSettings) PersistenceManager.getInstance().getAudisonSystem().getSettings().get(0);
        // Rock, the second of the three options, reads back as current value 1.
        assertEquals(1, ((AudisonSettings.AudisonItem) audio.getItems().get(0)).getCurrentValue());
    }

    private void toasts(int text) {
        String expected = host.current().getString(text);
        assertTrue(host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Reset after the match, so a later call cannot be satisfied by this same toast.
        ShadowToast.reset();
    }

    @Test
    public void theCheckMarkFollowsTheValueTheBoxKeeps() throws Exception {
        // Lenient Gson JSON with single quotes. Bass's value 1 matches the option labelled High.
        // Treble's value 5 matches none of its options, so its row shows an empty label.
        AudisonSettings<AudisonOption> tone = new Gson().fromJson("{'categoryLabel':'Tone','items':["
                + "{'itemID':'bass','itemLabel':'Bass','currentValue':1,'options':[{'optionKey':{'value':'0','label':'Low'}},"
                + "{'optionKey':{'value':'1','label':'High'}}]},"
                + "{'itemID':'treble','itemLabel':'Treble','currentValue':5,'options':[{'optionKey':{'value':'0','label':'Low'}}]}]}",
                new TypeToken<AudisonSettings<AudisonOption>>() { }.getType());
        MainActivity main = (MainActivity) host.current();
        // Shows the category straight from this object, with no fetch from the box.
        main.replaceFragment(R.id.main_activity_menu_parent, SettingsCategoryFragment.newInstance(tone), SettingsCategoryFragment.TAG, false);
        shows("Bass | High", "Treble | ");
        tap("Bass | High");
        shows("Low", "High *");

        // The box knows no such item: a non-zero status leaves the value.
        tap("Low");
        host.current().getFragmentManager().executePendingTransactions();
        // The progress fragment must appear for the save and be gone again within 10000 ms.
        assertTrue(progress() != null && host.runUntil(() -> progress() == null, 10000));
        assertTrue(AndroidHost.boxOutput().contains("no item bass"));
        shows("Low", "High *");
        // The model object behind the fragment keeps its old value.
        assertEquals(1, tone.getItems().get(0).getCurrentValue());

        // No reply: the save and the fetch fail, and the screen and the drawer stay as they were.
        AndroidHost.killBox();
        tap("Low");
        toasts(R.string.request_error);
        assertNull(progress());
        shows("Low", "High *");
        // Robolectric draws no frames, so the drawer's slide would never end: it opens at once.
        DrawerLayout drawer = (DrawerLayout) view(R.id.main_activity_drawer);
        drawer.openDrawer(view(R.id.main_activity_menu), false);
        view(R.id.menu_settings).performClick();
        // Settings with no box reachable gives the connecting toast instead of a new screen.
        toasts(R.string.main_activity_wifi_p2p_connecting);
        assertTrue(drawer.isDrawerOpen(view(R.id.main_activity_menu)));
        assertEquals(View.GONE, view(R.id.main_activity_loading).getVisibility());
        shows("Low", "High *");
    }
}
