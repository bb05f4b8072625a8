/*
 * Tests that DocumentManager lists, saves and reads notes as text files under the app's files
 * folder, and that AppSettings keeps its values through saveSettings and loadSettings. Each note's
 * title is its first line, and the rest of the file is its body.
 */
package com.daldanex.mindnote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * AppSettings fields are static and outlive a single test, so they are put back to fixed
     * values after each one; the settings test also calls this to blank them before loading.
     */
    @After
    public void resetSettings() {
        AppSettings.transparentWindow = false;
        AppSettings.lastBackupTime = -1;
        AppSettings.backupContentUri = "";
        AppSettings.editorFontSize = 16;
    }

    /**
     * Writes the text as UTF-8 to docs/<folder>/<name> and sets its modified time, which orders
     * the list. The folder must already exist, because Files.write does not create parent folders.
     */
    private static File write(String folder, String name, String text, long modified) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs/" + folder + "/" + name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsOnlyTxtNewestFirstWithDoneFromFolder() throws Exception {
        write("active", "old.txt", "旧\n", 1_000_000_000_000L);
        write("active", "new.txt", "新\n", 1_500_000_000_000L);
        // Newest of all, yet it must be left out: only names ending in .txt count, so the list has
        // 2 entries, newest first (1.5e12 before 1.0e12).
        write("active", "new.txt.tmp", "半截\n", 1_600_000_000_000L);
        write("done", "done.txt", "完成\n", 1_000_000_000_000L);

        List<DocumentManager.DocumentInfo> active = DocumentManager.listDocuments();
        assertEquals(2, active.size());
        assertEquals("新", active.get(0).title);
        assertEquals("new.txt", active.get(0).fileName);
        assertEquals("旧", active.get(1).title);
        assertFalse(active.get(0).isDone);

        List<DocumentManager.DocumentInfo> done = DocumentManager.listDocuments(true);
        assertEquals(1, done.size());
        assertEquals("完成", done.get(0).title);
        assertTrue(done.get(0).isDone);
    }

    @Test
    public void savedMultiLineBodyReadsBackUnchanged() throws Exception {
        DocumentManager.DocumentInfo info = DocumentManager.createNewDocument();
        info.title = "计划";
        DocumentManager.DocumentContent content = DocumentManager.getDocumentContent(info);
        assertEquals("", content.content);
        content.content = "第一行\n\n   - 第三行";
        DocumentManager.saveDocumentContent(content);

        // The stored file is the title line, then the body, then one closing newline, which
        // reading strips again.
        assertEquals("计划\n第一行\n\n   - 第三行\n",
                new String(Files.readAllBytes(new File(content.filePath).toPath()), StandardCharsets.UTF_8));
        assertEquals("第一行\n\n   - 第三行", DocumentManager.getDocumentContent(info).content);
        assertEquals("计划", DocumentManager.listDocuments().get(0).title);
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.transparentWindow = true;
        AppSettings.lastBackupTime = 1234L;
        AppSettings.backupContentUri = "content://x/tree/y";
        AppSettings.editorFontSize = 22;
        AppSettings.saveSettings(context);

        // Clearing the fields first means the asserts below can pass only if loadSettings really
        // read the saved values back.
        resetSettings();
        AppSettings.loadSettings(context);
        assertTrue(AppSettings.transparentWindow);
        assertEquals(1234L, AppSettings.lastBackupTime);
        assertEquals("content://x/tree/y", AppSettings.backupContentUri);
        assertEquals(22, AppSettings.editorFontSize);
    }
}
