package com.daldanex.mindnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.daldanex.mindnote.utils.DocumentManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests. */
final class TestSupport {
    private TestSupport() {}

    /** Runs the main looper until the condition holds; the app reads and writes on worker threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Builds the editor from the intent that the note list started, and waits until it has loaded. */
    static ActivityController<EditorActivity> openEditor(Intent intent) throws InterruptedException {
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        waitUntil(() -> controller.get().loaded);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * FileProvider keeps the shared folders per authority for the whole process, while Robolectric
     * gives every test new ones: a test that shares a file forgets the last test's.
     */
    static void forgetSharedFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Reads the share chooser that the activity started and returns the content URI that it sends. */
    static Uri sharedStream(Activity activity, String chooserTitle) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName(), uri.getAuthority());
        return uri;
    }

    /** Saves a note through DocumentManager, as the editor does, and dates its file. */
    static DocumentManager.DocumentInfo saveNote(String title, String body, long modified) throws Exception {
        DocumentManager.DocumentInfo info = DocumentManager.createNewDocument();
        info.title = title;
        DocumentManager.DocumentContent content = DocumentManager.getDocumentContent(info);
        content.content = body;
        DocumentManager.saveDocumentContent(content);
        new File(content.filePath).setLastModified(modified);
        return info;
    }

    /** Opens the overflow of the activity's action bar and returns its options menu. */
    static MenuBuilder menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        actionBar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return (MenuBuilder) actionBar.getMenu();
    }

    /** Selects the action bar's menu item with this id, as a tap on it does. */
    static void menuItem(Activity activity, int id) {
        MenuBuilder menu = menu(activity);
        assertTrue(menu.performItemAction(menu.findItem(id), 0));
    }

    /** Selects the action bar's menu item with this title. */
    static void menuItem(Activity activity, String title) {
        MenuBuilder menu = menu(activity);
        for (MenuItemImpl item : menu.getVisibleItems()) {
            if (title.contentEquals(item.getTitle())) {
                assertTrue(menu.performItemAction(item, 0));
                return;
            }
        }
        fail("no menu item " + title);
    }
}
