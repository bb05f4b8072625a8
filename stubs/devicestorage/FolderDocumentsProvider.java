package devicestorage;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the device storage that the system folder picker hands out, which Robolectric does
 * not serve. A document id is the absolute path of a real file or folder; the tree URI of a folder
 * is DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath()). It answers only
 * what DocumentFile.createFile and ContentResolver.openOutputStream/openInputStream need,
 * within the tree that was chosen.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "devicestorage.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(parentDocumentId, displayName);
        try {
            if (!file.createNewFile()) throw new FileNotFoundException(file + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + File.separator);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException();
    }
}
