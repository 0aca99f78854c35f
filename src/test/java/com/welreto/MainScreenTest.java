/*
 * Checks the main activity's own rules: the firmware warning shown when the box gives no HTTP
 * status, the navigation drawer, leaving with a double back press, and which drawer entries
 * replace the content fragment. Each test calls open with a firmware string, which starts the box,
 * connects and steps once before returning the activity. The helpers click views, let the drawer
 * animate by stepping a fixed number of frames, read the fragment in main_activity_menu_parent,
 * and find the warning as the latest AlertDialog that is still showing.
 */
package com.welreto;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.welreto.manager.SettingsManager;
import com.welreto.ui.activities.MainActivity;
import com.welreto.ui.fragments.BrowserFragment;
import com.welreto.ui.fragments.InfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        // No box is started here, since each test picks its firmware through open.
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Connects to a box with the given firmware ("": one without /fwver, so no HTTP status). */
    private MainActivity open(String firmware) throws Exception {
        AndroidHost.startBox(firmware);
        assertTrue(host.connect());
        // The extra step lets the activity act on the connection before the tests read its state
        // or look for the warning.
        host.step();
        return (MainActivity) host.current();
    }

    private void click(int id) {
        host.current().findViewById(id).performClick();
        host.step();
    }

    /** Whether the drawer ends open or closed once its animation has run (a second of frames). */
    private boolean drawerSettles(boolean open) {
        // A fixed count rather than a wait on a condition, so the result shows where the drawer
        // ends after that many frames.
        for (int frame = 0; frame < 10; frame++) {
            host.step();
        }
        DrawerLayout drawer = host.current().findViewById(R.id.main_activity_drawer);
        // Compared with the wanted state, so callers assert true for either direction.
        return drawer.isDrawerOpen(host.current().findViewById(R.id.main_activity_menu)) == open;
    }

    private void chooseEntry(int entry) {
        click(R.id.action_bar_menu);
        assertTrue(drawerSettles(true));
        click(entry);
    }

    private Fragment content() {
        return host.current().getFragmentManager().findFragmentById(R.id.main_activity_menu_parent);
    }

    /** The firmware warning, when it is on screen. */
    private static AlertDialog warning() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can be one already dismissed, so only a showing dialog counts as the
        // warning.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void choose(int button) {
        // Throws when no warning is showing, so choose also checks that the warning is up.
        warning().getButton(button).performClick();
        host.step();
    }

    private void back() {
        host.current().onBackPressed();
        // onBackPressed is called directly, and idling the main looper then runs what the press
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 11
    @Test
    public void infoEntryShowsTheInfoPage() throws Exception {
        open("2.0");
        assertNull(warning()); // the box answered /fwver: HTTP status, no warning
        chooseEntry(R.id.menu_info);
        assertTrue(content() instanceof InfoFragment);
        assertTrue(content().isVisible());
        assertTrue(drawerSettles(false));
    }

    // Job 12
    @Test
    public void mainScreenDrawerWarningAndBackWork() throws Exception {
        open("");
        // The box started with "" gives no HTTP status.
        assertFalse(SettingsManager.getInstance().getHttpStatus());
        assertEquals(host.current().getString(R.string.no_http_check_firmware_message),
                String.valueOf(shadowOf(warning()).getMessage()));
        // The negative button closes the warning; the next test shows that it also stores the
        // dismissal.
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertNull(warning());

        click(R.id.action_bar_menu);
        assertTrue(drawerSettles(true));
        click(R.id.menu_close);
        assertTrue(drawerSettles(false));

        back();
        // The first back press only shows the exit message; the second one starts the home screen.
        assertEquals(host.current().getString(R.string.main_exit_message), ShadowToast.getTextOfLatestToast());
        back();
        Intent home = shadowOf(host.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void firmwareWarningShowsOnEachStartUntilDontShowIsChosen() throws Exception {
        open("");
        choose(DialogInterface.BUTTON_POSITIVE); // continue
        assertNull(warning());
        // Continue closes the warning without storing the dismissal, so the warning returns on the
        // next start.
        assertFalse(SettingsManager.getInstance().getFirmwareMessageDismissed());

        host.leaveAndReturn();
        choose(DialogInterface.BUTTON_NEGATIVE); // don't show
        assertTrue(SettingsManager.getInstance().getFirmwareMessageDismissed());

        host.leaveAndReturn();
        // Gives a warning the time to appear if it were going to.
        host.step();
        assertNull(warning());
    }

    @Test
    public void backLeavesOnlyWhenPressedAgainWithinTwoSeconds() throws Exception {
        open("2.0");
        int toasts = ShadowToast.shownToastCount();
        back();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // At 2100 ms, just past two seconds, the next press counts as a first press again and
        // shows another toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // That press starts no activity.
        assertNull(shadowOf(host.current()).getNextStartedActivity());
        back();
        assertTrue(shadowOf(host.current()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Leaving goes to the home screen by intent and does not finish the activity.
        assertFalse(host.current().isFinishing());
    }

    @Test
    public void menuEntriesSwitchTheContentAsTheirRulesSay() throws Exception {
        open("");
        choose(DialogInterface.BUTTON_NEGATIVE);
        Fragment browser = content();
        // With no warning left, the content shown is the browser.
        assertTrue(browser instanceof BrowserFragment);

        // The entry already shown keeps its page; each entry closes the drawer.
        chooseEntry(R.id.menu_phone_content);
        assertSame(browser, content());
        assertTrue(drawerSettles(false));
        chooseEntry(R.id.menu_info);
        Fragment info = content();
        assertTrue(info instanceof InfoFragment);
        chooseEntry(R.id.menu_info);
        assertSame(info, content());

        // Without an HTTP status the box's file browser and settings stay closed: a toast says why,
        // and settings leaves the drawer open.
        String noHttp = host.current().getString(R.string.error_no_http_server);
        chooseEntry(R.id.menu_file_browser);
        assertEquals(noHttp, ShadowToast.getTextOfLatestToast());
        // A refused entry leaves the content as it was.
        assertSame(info, content());
        assertTrue(drawerSettles(false));
        ShadowToast.reset();
        chooseEntry(R.id.menu_settings);
        assertEquals(noHttp, ShadowToast.getTextOfLatestToast());
        assertSame(info, content());
        assertTrue(drawerSettles(true));
    }
}
