/*
 * Drives the box's file browser screen in a Robolectric activity that AndroidHost connects to a
 * box, and checks both what the list shows and what changed in the box's files folder on disk. The
 * helpers find views on the current activity, read the list's row texts, wait until the rows
 * match, and tap rows or buttons, stepping the host after each tap. Every operation follows one
 * order: turn on select mode with tv_file_operation, tap a row, press the operation's button, and
 * for copy or move browse to a destination and press tv_file_operation again to drop the item
 * there. Finally the box's printed output is searched for the JSON commands the app sent.
 */
package com.welreto;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.welreto.manager.SettingsManager;
import com.welreto.models.responses.FilesModel;
import com.welreto.ui.activities.MainActivity;
import com.welreto.ui.fragments.FileBrowserFragment;
import com.welreto.ui.fragments.FragmentUtils;
import com.welreto.ui.fragments.ProgressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * Created fresh for each test in setUp and stopped in tearDown; every helper reads the current
     * activity through it.
     */
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // The "2.0" firmware gives a box that answers its firmware query, so the app has the HTTP
        // status the browser needs.
        AndroidHost.startBox("2.0");
        // The box is kept between tests: its files folder goes back to how it started.
        AndroidHost.resetBoxFiles();
        host = new AndroidHost();
        // Nothing on screen can be used until connect succeeds, so the test stops here if it does
        // not.
        assertTrue(host.connect());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test never reuses a running host.
        host.stop();
    }

    private View view(int id) {
        // Looks on whichever activity is current, so it still works after the activity is made
        // anew; it returns null when the view is not on screen.
        return host.current().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        host.step();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) view(R.id.rv_files_content);
        // The null check returns an empty list when the browser is not shown, and only laid-out
        // children are read.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.file_element_text_view)).getText().toString());
        }
        return rows;
    }

    private void shows(String... rows) {
        List<String> expected = Arrays.asList(rows);
        // Waits up to ten seconds for the exact rows in this order; if the wait runs out, the
        // assertion then reports the rows actually shown.
        host.runUntil(() -> expected.equals(rows()), 10000);
        assertEquals(expected, rows());
    }

    private void tap(String row) {
        RecyclerView list = (RecyclerView) view(R.id.rv_files_content);
        // For a row that is not shown, indexOf gives -1, getChildAt returns null and the click
        // throws, which fails the test.
        list.getChildAt(rows().indexOf(row)).performClick();
        host.step();
    }

    /** Selects a row and presses one of the buttons shown for it. */
    private void select(String row, int button) {
        // tv_file_operation turns select mode on and off, so select must be called with select
        // mode off.
        click(R.id.tv_file_operation);
        tap(row);
        click(button);
    }

    @Test
    public void browsesAndCopiesMovesRenamesAndDeletesTheBoxFiles() throws Exception {
        // The box's files folder on disk, checked directly after each operation.
        File box = AndroidHost.boxFiles;
        click(R.id.menu_file_browser);
        shows("Documents", "readme.txt");
        tap("Documents");
        shows("...", "notes.txt");
        tap("...");
        shows("Documents", "readme.txt");

        // After move, the list becomes the destination chooser; the spinner going away means its
        // listing has arrived.
        select("readme.txt", R.id.bt_move);
        assertTrue(host.runUntil(() -> view(R.id.bit_play_content_progress_view).getVisibility() == View.GONE, 10000));
        tap("Documents");
        // tv_file_operation inside Documents drops the moved file there.
        click(R.id.tv_file_operation);
        shows("...", "notes.txt", "readme.txt");
        assertTrue(new File(box, "Documents/readme.txt").exists());
        assertFalse(new File(box, "readme.txt").exists());

        select("readme.txt", R.id.bt_rename);
        EditText name = (EditText) view(R.id.et_rename_file);
        assertEquals("readme.txt", name.getText().toString());
        name.setText("old.txt");
        click(R.id.bt_rename_action);
        shows("...", "notes.txt", "old.txt");
        assertTrue(new File(box, "Documents/old.txt").exists());

        // A copy to the root: the destination is picked by going into a folder and back up.
        select("old.txt", R.id.bt_copy);
        // The copy chooser opens at the root, which now holds only Documents.
        shows("Documents");
        tap("Documents");
        shows("...", "notes.txt", "old.txt");
        tap("...");
        shows("Documents");
        // Dropping the copy at the root sends "/" as its dst.
        click(R.id.tv_file_operation);
        shows("Documents", "old.txt");
        assertTrue(new File(box, "old.txt").exists() && new File(box, "Documents/old.txt").exists());

        // Delete asks for confirmation; button1 is the dialog's positive button.
        select("old.txt", R.id.bt_delete);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        shows("Documents");
        assertFalse(new File(box, "old.txt").exists());
        // The output holds everything the box printed, so all the commands are checked once at the
        // end, in any order.
        String sent = AndroidHost.boxOutput();
        // Paths are relative to the files folder: readme.txt at the root is sent as its bare name,
        // and the destination folder has no slash.
        assertTrue(sent, sent.contains("{\"move\":{\"files\":[\"readme.txt\"],\"dst\":\"Documents\"}}"));
        assertTrue(sent, sent.contains("{\"rename\":{\"file\":\"Documents/old.txt\",\"newFile\":\"Documents/readme.txt\"}}"));
        assertTrue(sent, sent.contains("{\"delete\":[\"old.txt\"]}"));
        assertTrue(sent, sent.contains("{\"copy\":{\"files\":[\"Documents/old.txt\"],\"dst\":\"/\"}}"));
    }

    /** Waits until the listing asked for has come. */
    private void loaded() {
        // This waits on the progress view rather than on the rows, so it also works when the new
        // listing has the same rows as the old one.
        assertTrue(host.runUntil(() -> view(R.id.bit_play_content_progress_view).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void aSelectionIsOneItemAndAMoveToTheRootSendsItsPlainPath() throws Exception {
        click(R.id.menu_file_browser);
        shows("Documents", "readme.txt");
        tap("Documents");
        shows("...", "notes.txt");
        // Up from a selected item goes to the parent folder and drops the selection.
        click(R.id.tv_file_operation);
        tap("notes.txt");
        tap("...");
        shows("Documents", "readme.txt");
        // ll_file_operations_update holds the buttons for a selected item; GONE shows the
        // selection was dropped.
        assertEquals(View.GONE, view(R.id.ll_file_operations_update).getVisibility());
        // A second tap changes the selected item.
        tap("Documents");
        tap("readme.txt");
        // The path ends with the one selected item, so the second tap replaced Documents instead
        // of adding to it.
        assertEquals("/readme.txt/", ((TextView) view(R.id.tv_file_path)).getText().toString());
        click(R.id.bt_copy);
        // The copy chooser at the root lists the same rows as before, so only the spinner can show
        // the listing is done.
        loaded();
        tap("Documents");
        click(R.id.tv_file_operation);
        shows("...", "notes.txt", "readme.txt");

        // Select mode left without a tap keeps the folder.
        click(R.id.tv_file_operation);
        click(R.id.tv_file_operation);
        // With select mode off again the folder is still Documents, so notes.txt can be selected
        // there.
        select("notes.txt", R.id.bt_move);
        shows("Documents", "readme.txt");
        // Tapping a file in the chooser does not leave the root, so the move is dropped there.
        tap("readme.txt");
        click(R.id.tv_file_operation);
        shows("Documents", "notes.txt", "readme.txt");
        assertTrue(AndroidHost.boxOutput().contains("{\"move\":{\"files\":[\"Documents/notes.txt\"],\"dst\":\"/\"}}"));
    }

    @Test
    public void theFolderStaysUnderASpinnerAndWhenTheScreenIsMadeAgain() throws Exception {
        click(R.id.menu_file_browser);
        shows("Documents", "readme.txt");
        tap("Documents");
        shows("...", "notes.txt");
        // A spinner over the browser's container, taken away at once.
        FragmentUtils.addProgressFragment(host.current(), R.id.main_activity_menu_parent);
        FragmentUtils.removeProgressFragment(host.current());
        host.step();
        // A null result shows the spinner fragment was removed before it could cover the list.
        assertNull(host.current().getFragmentManager().findFragmentByTag("PROGRESS_TAG"));
        shows("...", "notes.txt");

        // The browser's view made again, back from the back stack.
        ((MainActivity) host.current()).replaceFragment(R.id.main_activity_menu_parent, ProgressFragment.newInstance(), "over", true);
        host.step();
        // Popping brings the browser back with a new view, which must reload Documents, as tapping
        // "..." then shows.
        host.current().getFragmentManager().popBackStack();
        host.step();
        loaded();
        tap("...");
        shows("Documents", "readme.txt");

        // The activity made anew, then a copy's destination picked, left and returned to.
        host.recreate();
        shows("Documents", "readme.txt");
        select("readme.txt", R.id.bt_copy);
        loaded();
        tap("Documents");
        shows("...", "notes.txt");
        // The pending copy and the chooser's folder must both survive leaving and returning.
        host.leaveAndReturn();
        loaded();
        click(R.id.tv_file_operation);
        shows("...", "notes.txt", "readme.txt");
    }

    private void toasts(int text) {
        String expected = host.current().getString(text);
        // Waits for the latest toast to carry the text, then reset clears the toast record so a
        // later check cannot match this toast.
        assertTrue(host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
        ShadowToast.reset();
    }

    @Test
    public void refusedWithoutHttpStatusAndFailuresShowTheError() throws Exception {
        // With HTTP status off the entry is refused with a toast and no list is shown.
        SettingsManager.getInstance().setHttpStatus(false);
        click(R.id.menu_file_browser);
        toasts(R.string.error_no_http_server);
        assertNull(view(R.id.rv_files_content));
        SettingsManager.getInstance().setHttpStatus(true);
        click(R.id.menu_file_browser);
        shows("Documents", "readme.txt");

        // A folder gone from the box fails to list; the path stays on the root for the next reload.
        File documents = new File(AndroidHost.boxFiles, "Documents");
        // notes.txt goes first, since File.delete does not remove a folder that still has files in
        // it.
        assertTrue(new File(documents, "notes.txt").delete() && documents.delete());
        tap("Documents");
        toasts(R.string.error);
        // A new file on disk proves that the reload below really lists the root again.
        assertTrue(new File(AndroidHost.boxFiles, "new.txt").createNewFile());
        ((FileBrowserFragment) host.current().getFragmentManager()
                .findFragmentByTag("com.welreto.ui.fragments.FileBrowserFragment")).onRefresh();
        // The fragment is found by its class name as tag; onRefresh reloads the path, which stayed
        // on the root, so new.txt is listed.
        shows("new.txt", "readme.txt");

        // A status other than 0: the file to delete is no longer there.
        select("readme.txt", R.id.bt_delete);
        // The file is removed between the dialog opening and its confirmation, so the box answers
        // the delete with a non-zero status.
        assertTrue(new File(AndroidHost.boxFiles, "readme.txt").delete());
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        toasts(R.string.error);
    }

    @Test
    public void filesModelListsFoldersFirstFromEachList() {
        // Worked case: "2" entries come before "1" entries across both files and more, and each
        // group keeps reply order (b.txt stays before a.txt). The empty entry is listed last as
        // UNKNOWN_FILE with type 0, and x, the second entry of an object, is not listed.
        LinkedTreeMap reply = new Gson().fromJson("{\"files\":[{\"b.txt\":\"1\"},{\"Music\":\"2\"},{\"\":\"\"},"
                + "{\"a.txt\":\"1\"}],\"status\":\"ok\",\"more\":[{\"Video\":\"2\",\"x\":\"1\"}]}", LinkedTreeMap.class);
        List<String> listed = new ArrayList<>();
        for (FilesModel.File file : new FilesModel(reply).getFiles()) {
            listed.add(file.getName() + ":" + file.getType());
        }
        assertEquals(Arrays.asList("Music:2", "Video:2", "b.txt:1", "a.txt:1", FilesModel.UNKNOWN_FILE + ":0"), listed);
        // A null reply gives an empty list rather than an exception.
        assertTrue(new FilesModel(null).getFiles().isEmpty());
    }
}
