/*
 * Drives the backup screen against a documents provider that serves a temporary folder as storage.
 * Each test seeds notes or settings, opens the screen and clicks a preference by key. It then
 * answers the document picker the screen started and waits for the toast that reports the outcome.
 * Finally it checks the files, zip entries or stored settings. The static AppSettings fields are
 * set before opening and cleared after each test, so each test starts with no folder and no backup
 * time.
 */
package com.daldanex.mindnote;

import static com.daldanex.mindnote.TestSupport.saveNote;
import static com.daldanex.mindnote.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import devicestorage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /**
     * This folder is what the provider exposes as storage. JUnit deletes it after each test, so
     * every backup starts in an empty folder.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private BackupActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void registerStorage() {
        // The provider is registered before each test so that tree and document Uris with this
        // authority resolve through the content resolver.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    @After
    public void resetSettings() {
        // AppSettings keeps these as static fields, which outlive the activity. Resetting them
        // stops a chosen folder or backup time from leaking into the next test.
        AppSettings.backupContentUri = "";
        AppSettings.lastBackupTime = -1;
    }

    private void open() {
        // setup runs create, start and resume, so the preference fragment already exists when it
        // is looked up.
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.backupWindowContainer);
    }

    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    private static Uri tree(File folder) {
        // The provider takes the folder's absolute path as the document id, so this Uri names that
        // folder directly.
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getAbsolutePath());
    }

    private static File docs(String path) {
        // Notes are stored under docs/ in the app's files directory, in the active/ and done/
        // subfolders that the tests below check.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs/" + path);
    }

    /** Answers the picker that the screen started last. */
    private void answer(int resultCode, Intent data) {
        // This takes and removes the next started-for-result intent, so each call answers exactly
        // one picker. A call with nothing pending fails on null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private void waitForToast() throws InterruptedException {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
    }

    /** Confirms the restore, then picks the zip file in the file picker that it opens. */
    private void restoreFrom(File zip) throws InterruptedException {
        preference("doRestore").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the confirm button's handler, which starts the picker, before the picker
        // intent is peeked.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is peeked without being consumed, so answer below still finds the same
        // intent.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        answer(Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, zip.getAbsolutePath())));
        waitForToast();
    }

    private static Map<String, String> unzip(InputStream in) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Each entry is read to its end and decoded as UTF-8. If a name repeats, the later
            // entry replaces the earlier one.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void choosingFolderKeepsTreeUriAndShowsIt() throws Exception {
        open();
        // "<无>" is the summary shown while no folder is stored.
        assertEquals("<无>", preference("backupPath").getSummary().toString());

        preference("selectBackupPath").performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // A cancelled picker must leave the stored Uri empty.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("", AppSettings.backupContentUri);

        Uri tree = tree(storage.getRoot());
        preference("selectBackupPath").performClick();
        answer(Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), preference("backupPath").getSummary().toString());
        // Clearing the static field and reloading the settings proves that the Uri was written to
        // storage, not only kept in memory.
        AppSettings.backupContentUri = "";
        AppSettings.loadSettings(activity);
        assertEquals(tree.toString(), AppSettings.backupContentUri);
    }

    @Test
    public void backupWritesZipIntoChosenFolder() throws Exception {
        // One note goes to done and one stays active, both with the same timestamp, to check that
        // the zip keeps each under its own folder prefix.
        DocumentManager.DocumentInfo done = saveNote("完成", "旧事", 1_000_000_000_000L);
        DocumentManager.moveDocumentToDone(done);
        DocumentManager.DocumentInfo active = saveNote("进行", "新事", 1_000_000_000_000L);
        AppSettings.backupContentUri = tree(storage.getRoot()).toString();
        open();

        preference("doBackup").performClick();
        waitForToast();
        assertEquals("备份完成", ShadowToast.getTextOfLatestToast());
        assertEquals("上次备份：现在", preference("doBackup").getSummary().toString());
        assertTrue(AppSettings.lastBackupTime > 0);

        File[] written = storage.getRoot().listFiles();
        assertEquals(1, written.length);
        // Exactly one file must be written: the fixed prefix followed by fourteen digits, with no
        // extension.
        assertTrue(written[0].getName().matches("mindnote_backup_\\d{14}"));
        Map<String, String> entries = unzip(Files.newInputStream(written[0].toPath()));
        // Each entry holds the note as title, newline, body, newline, stored under active/ or
        // done/ followed by the note's file name.
        assertEquals("进行\n新事\n", entries.get("active/" + active.fileName));
        assertEquals("完成\n旧事\n", entries.get("done/" + done.fileName));
    }

    @Test
    public void backupWithoutFolderWritesNothing() throws Exception {
        open();
        preference("doBackup").performClick();
        waitForToast();
        assertEquals("未选择备份路径", ShadowToast.getTextOfLatestToast());
        // An empty folder lists as a zero-length array, so this proves nothing was created.
        assertArrayEquals(new File[0], storage.getRoot().listFiles());
    }

    @Test
    public void restoreAsksThenUnpacksPickedZip() throws Exception {
        // This note exists before the restore and must still exist after it, which shows that
        // restoring adds files rather than clearing the folder.
        DocumentManager.DocumentInfo kept = saveNote("保留", "本机", 1_000_000_000_000L);
        File zip = storage.newFile("backup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("active/restored.txt"));
            out.write("恢复\n内容\n".getBytes(StandardCharsets.UTF_8));
            // This entry's name climbs out with ../; the last assertion checks that nothing lands
            // beside the docs folder.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        open();

        restoreFrom(zip);

        assertEquals("恢复备份成功", ShadowToast.getTextOfLatestToast());
        assertEquals("恢复\n内容\n", new String(Files.readAllBytes(docs("active/restored.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(docs("active/" + kept.fileName).exists());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void restoreFromUnreadableUriFails() throws Exception {
        open();
        // missing.zip is never created, so the provider cannot open it and the screen must report
        // the "恢复失败：" prefix.
        restoreFrom(new File(storage.getRoot(), "missing.zip"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("恢复失败："));
    }

    @Test
    public void exportSharesZipOfNotes() throws Exception {
        TestSupport.forgetSharedFolders();
        DocumentManager.DocumentInfo note = saveNote("导出", "内容", 1_000_000_000_000L);
        open();
        preference("doExport").performClick();
        // TestSupport.sharedStream returns the Uri shared under this label. Reading it through the
        // content resolver and unzipping it must give back the saved note.
        Uri uri = TestSupport.sharedStream(activity, "发送备份");
        assertEquals("导出\n内容\n", unzip(activity.getContentResolver().openInputStream(uri)).get("active/" + note.fileName));
    }
}
