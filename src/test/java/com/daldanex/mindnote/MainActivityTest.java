/*
 * Checks the note list screen: loading active notes, switching to the done view, moving and
 * deleting notes, opening the editor and toggling the transparent window. Each test seeds note
 * files with TestSupport.saveNote, starts the activity and waits for the loading indicator to be
 * gone before it reads the list. Actions go through list listeners, the options menu or long-press
 * dialogs. Results are checked on the files under docs/active and docs/done and in the adapter's
 * items.
 */
package com.daldanex.mindnote;

import static com.daldanex.mindnote.TestSupport.menuItem;
import static com.daldanex.mindnote.TestSupport.openEditor;
import static com.daldanex.mindnote.TestSupport.saveNote;
import static com.daldanex.mindnote.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentEditingPositionManager;
import com.daldanex.mindnote.utils.DocumentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @After
    public void resetSettings() {
        // The transparency test toggles this static setting; clearing it lets later activities
        // start with a normal window.
        AppSettings.transparentWindow = false;
    }

    private MainActivity start() throws InterruptedException {
        // setup runs create through resume; the list is read only after the wait below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForList(controller.get());
        return controller.get();
    }

    private static void waitForList(MainActivity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.loadingIndicator);
        // waitUntil polls until the loading indicator is GONE, which is taken as the point where
        // the list has been refilled.
        waitUntil(() -> loading.getVisibility() == View.GONE);
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listMain);
    }

    private static String titleAt(ListView list, int position) {
        // Adapter items are DocumentInfo objects, so the title is read from the data rather than
        // from a row view.
        return ((DocumentManager.DocumentInfo) list.getAdapter().getItem(position)).title;
    }

    private static File docs(String folder) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs/" + folder);
    }

    private void longPress(MainActivity activity, int position, int action) {
        ListView list = list(activity);
        // Calls the long-press listener directly, with no row view and the position as id, then
        // picks the dialog entry at index action. In these tests, index 0 moves a note between
        // active and done, and index 1 in the done view deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private void showDone(MainActivity activity) throws InterruptedException {
        // This menu item switches the list to done notes. The list reloads, so the helper waits
        // again.
        menuItem(activity, R.id.mnuMainShowCompleted);
        waitForList(activity);
    }

    @Test
    public void startShowsActiveNotesNewestFirst() throws Exception {
        saveNote("旧笔记", "a", 1_000_000_000_000L);
        // The timestamps are 1.6e12 and 1.0e12 ms; the note with the larger one must be listed
        // first.
        saveNote("新笔记", "b", 1_600_000_000_000L);
        MainActivity activity = start();
        ListView list = list(activity);
        assertEquals("笔记列表", activity.getTitle().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyIndicator).getVisibility());
        assertEquals(2, list.getCount());
        assertEquals("新笔记", titleAt(list, 0));
        assertEquals("旧笔记", titleAt(list, 1));
    }

    @Test
    public void startWithoutNotesShowsEmptyIndicator() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyIndicator).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
    }

    @Test
    public void addButtonCreatesNoteThatListShowsOnResume() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btnAdd).performClick();
        // The add button creates a note and starts the editor. Its intent is taken from the
        // activity and opened directly.
        EditorActivity editor = openEditor(shadowOf(activity).getNextStartedActivity()).get();
        editor.editorView.append("第一行\n第二行");
        editor.onBackPressed();

        File[] files = docs("active").listFiles();
        assertEquals(1, files.length);
        // New notes get a name of 32 lowercase hex digits plus .txt, and a default title starting
        // with "无标题 - ".
        assertTrue(files[0].getName().matches("[0-9a-f]{32}\\.txt"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("无标题 - "));
        assertEquals(List.of("第一行", "第二行"), lines.subList(1, lines.size()));

        // Pausing and resuming reloads the list, which must then show the new note.
        controller.pause().resume();
        waitForList(activity);
        assertEquals(1, list(activity).getCount());
        assertEquals(lines.get(0), titleAt(list(activity), 0));
    }

    @Test
    public void tapOpensNoteWithTitleBodyAndCursor() throws Exception {
        saveNote("购物", "牛奶\n面包", 1_000_000_000_000L);
        MainActivity activity = start();
        shadowOf(list(activity)).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditorActivity editor = openEditor(intent).get();
        assertEquals("购物", editor.getTitle().toString());
        assertEquals("牛奶\n面包", editor.editorView.getText().toString());

        editor.editorView.append("!");
        editor.editorView.setSelection(4);
        // Going back saves the cursor at 4, and reopening from the same intent must restore it.
        editor.onBackPressed();
        assertEquals(4, openEditor(intent).get().editorView.getSelectionStart());
    }

    @Test
    public void longPressMovesNoteToDoneAndBack() throws Exception {
        DocumentManager.DocumentInfo info = saveNote("任务", "x", 1_000_000_000_000L);
        MainActivity activity = start();
        // Entry 0 moves the active note's file to docs/done under the same name, which leaves the
        // active list empty.
        longPress(activity, 0, 0);
        waitForList(activity);
        assertTrue(new File(docs("done"), info.fileName).exists());
        assertFalse(new File(docs("active"), info.fileName).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyIndicator).getVisibility());

        showDone(activity);
        // In the done view, entry 0 moves the note back to active.
        longPress(activity, 0, 0);
        waitForList(activity);
        assertTrue(new File(docs("active"), info.fileName).exists());
        assertFalse(new File(docs("done"), info.fileName).exists());
    }

    @Test
    public void deleteInDoneViewAsksAndRemovesFileAndCursor() throws Exception {
        DocumentManager.DocumentInfo info = saveNote("旧任务", "x", 1_000_000_000_000L);
        DocumentManager.moveDocumentToDone(info);
        // A cursor of 1 is stored first so the test can see that deleting the note clears it.
        DocumentEditingPositionManager.setDocumentPosition(RuntimeEnvironment.getApplication(), info, 1);
        MainActivity activity = start();
        showDone(activity);
        File file = new File(docs("done"), info.fileName);

        longPress(activity, 0, 1);
        // Cancelling the confirmation must keep the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());

        longPress(activity, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(activity);
        assertFalse(file.exists());
        // After the deletion, the stored cursor for the note reads 0.
        assertEquals(0, DocumentEditingPositionManager.getDocumentPosition(activity, info));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneViewShowsDoneNotesAndBackAndUpReturn() throws Exception {
        DocumentManager.DocumentInfo info = saveNote("完成了", "x", 1_000_000_000_000L);
        DocumentManager.moveDocumentToDone(info);
        saveNote("进行中", "y", 1_000_000_000_000L);
        MainActivity activity = start();

        showDone(activity);
        assertEquals("已完成的笔记", activity.getTitle().toString());
        assertEquals("完成了", titleAt(list(activity), 0));
        assertEquals(View.GONE, activity.findViewById(R.id.btnAdd).getVisibility());
        // The done view hides the add button and shows the up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back in the done view returns to the active list instead of closing the activity.
        activity.onBackPressed();
        waitForList(activity);
        assertEquals("笔记列表", activity.getTitle().toString());
        assertEquals("进行中", titleAt(list(activity), 0));
        assertFalse(activity.isFinishing());

        showDone(activity);
        // Up does the same and brings the add button back.
        activity.onSupportNavigateUp();
        waitForList(activity);
        assertEquals("笔记列表", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAdd).getVisibility());
    }

    @Test
    public void transparentWindowIsSavedAndAppliedAfterRecreate() throws Exception {
        start();
        menuItem(controller.get(), R.id.mnuMainTransparentWindow);
        // Advances the main looper clock by 300 ms, so work that the toggle posted with a delay
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Clearing the static setting and reloading it proves the toggle was saved.
        AppSettings.transparentWindow = false;
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        assertTrue(AppSettings.transparentWindow);
        // The theme is read through controller.get() each time, which gives the current activity
        // after a recreate.
        assertTrue(isTranslucent(controller.get()));

        menuItem(controller.get(), R.id.mnuMainTransparentWindow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(isTranslucent(controller.get()));
    }

    private static boolean isTranslucent(MainActivity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            // Reads windowIsTranslucent from the activity's current theme, defaulting to false.
            // The finally block recycles the TypedArray even if the read throws.
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    @Test
    public void exportItemOpensBackupScreen() throws Exception {
        MainActivity activity = start();
        menuItem(activity, "备份与导出");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the backup screen from the intent the menu item started, then checks that its
        // backup and export preferences exist.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) backup.getSupportFragmentManager()
                .findFragmentById(R.id.backupWindowContainer);
        assertTrue(fragment.findPreference("doBackup") != null);
        assertTrue(fragment.findPreference("doExport") != null);
    }
}
