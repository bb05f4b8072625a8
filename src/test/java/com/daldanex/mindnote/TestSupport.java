package com.daldanex.mindnote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldanex.mindnote.utils.DocumentManager;

import java.io.File;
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
}
