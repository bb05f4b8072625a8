/*
 * Lets the user pick a backup folder, write a zip backup into it, restore from a chosen zip, or
 * share a backup with another app. The activity only hosts BackupPreferenceFragment, which links
 * each preference row to a handler and registers two result launchers in onCreatePreferences.
 * Those launchers must exist before the click handlers call launch. The backup folder and the last
 * backup time are kept in the static AppSettings and saved after each change. Restore and export
 * run on a new thread and post their results back through a Handler, and each job shows a progress
 * dialog the user can't cancel until it ends.
 */
package com.daldanex.mindnote;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentManager;
import com.daldanex.mindnote.utils.RunUtils;
import com.daldanex.mindnote.utils.ShareFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is switched before setContentView so the layout is inflated with the
        // transparent style.
        if(AppSettings.transparentWindow)
            setTheme(R.style.Theme_思维笔记_Transparent);
        setContentView(R.layout.activity_backup);
        // The whole screen is the preference fragment, placed into the container from the layout.
        getSupportFragmentManager().beginTransaction().replace(R.id.backupWindowContainer,new BackupPreferenceFragment()).commit();
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onNavigateUp();
    }

    public static class BackupPreferenceFragment extends PreferenceFragmentCompat
    {

        /**
         * Both launchers are assigned in onCreatePreferences, and selectPath and doRestore depend
         * on that having run.
         */
        ActivityResultLauncher<Void> selectBackupPathLauncher = null;
        ActivityResultLauncher<String> selectRestoreFileLauncher = null;
        Preference backupPathText=null;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.backup,rootKey);
            PreferenceManager preferenceManager=getPreferenceManager();
            // Kept as a field so the folder result callback can update the path it shows.
            backupPathText = preferenceManager.findPreference("backupPath");
            // With no folder chosen, the summary shows a placeholder instead of an empty line.
            if(!TextUtils.isEmpty(AppSettings.backupContentUri))
                backupPathText.setSummary(AppSettings.backupContentUri);
            else
                backupPathText.setSummary("<无>");

            preferenceManager.findPreference("selectBackupPath").setOnPreferenceClickListener(this::selectPath);
            preferenceManager.findPreference("doBackup").setOnPreferenceClickListener(this::doBackup);
            // Zero or less means no backup has been recorded, so the summary keeps its default
            // text.
            if(AppSettings.lastBackupTime>0)
                preferenceManager.findPreference("doBackup").setSummary("上次备份：" + DocumentManager.dateFormat.format(new Date(AppSettings.lastBackupTime)));

            preferenceManager.findPreference("doRestore").setOnPreferenceClickListener(this::doRestore);

            preferenceManager.findPreference("doExport").setOnPreferenceClickListener(this::doExport);


            // This custom contract opens the system folder picker and passes the raw result intent
            // through, or null when the user cancels, so the callback can read the grant flags on
            // that intent.
            selectBackupPathLauncher = registerForActivityResult(new ActivityResultContract<Void, Intent>()
            {
                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, Void input)
                {
                    return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                }

                @Override
                public Intent parseResult(int resultCode, @Nullable Intent intent)
                {
                    if (resultCode != RESULT_OK)
                    {
                        return null;
                    }
                    return intent;
                }
            }, intent -> {
                if(intent == null)
                    return;
                Uri treeUri = intent.getData();
                if(treeUri == null)
                    return;
                // Only the read and write grant bits of the returned intent are kept, because
                // takePersistableUriPermission accepts just those.
                int takeFlags = intent.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Keep access to the chosen folder across restarts
                getContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                // Stored as a string, which doBackup parses back into a tree Uri.
                AppSettings.backupContentUri = treeUri.toString();
                backupPathText.setSummary(treeUri.toString());
                AppSettings.saveSettings(getContext());

            });
            // GetContent yields one content Uri, or null on cancel, and hands it to
            // doRestoreAfterSelect.
            selectRestoreFileLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),this::doRestoreAfterSelect);

        }

        private void doRestoreAfterSelect(Uri uri)
        {
            if(uri == null)
                return;
            // The user can't dismiss this dialog, so only the worker's final post closes it.
            ProgressDialog progressDialog = ProgressDialog.show(getContext(),null,"正在恢复...",true);
            progressDialog.setCancelable(false);
            // Created on the main thread here, so the posts below run on that thread and may touch
            // the UI.
            Handler handler=new Handler();
            new Thread(()->{
                try
                {
                    DocumentManager.restoreFile(getContext(), getContext().getContentResolver().openInputStream(uri));
                    handler.post(()->Toast.makeText(getContext(),"恢复备份成功",Toast.LENGTH_SHORT).show());

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    handler.post(()->Toast.makeText(getContext(),"恢复失败："+e.getLocalizedMessage(),Toast.LENGTH_SHORT).show());

                }
                // Posted after the success or failure toast, so it runs once either branch has
                // finished.
                handler.post(progressDialog::dismiss);
            }).start();
        }

        private boolean doExport(Preference preference)
        {
            BackupActivity.doExport(getContext());
            return true;
        }

        private boolean selectPath(Preference preference)
        {
            // The input is ignored, because the contract always builds a folder picker intent.
            selectBackupPathLauncher.launch(null);
            return true;
        }

        private boolean doBackup(Preference preference)
        {
            ProgressDialog progressDialog = ProgressDialog.show(getContext(),null,"正在备份...",true);
            progressDialog.setCancelable(false);
            new RunUtils.Promise<Void>(()->
            {
                // Reads the folder chosen earlier. An empty value is thrown as
                // NoSuchFieldException, which the Catch handler below turns into a no-folder
                // message.
                String path = AppSettings.backupContentUri;
                if(TextUtils.isEmpty(path))
                    throw new NoSuchFieldException( "");

                // backupAll returns the path of a local zip file, which is then copied into the
                // chosen folder.
                String backup=DocumentManager.backupAll(requireContext());
                Uri treeUri=Uri.parse(path);
                // The name ends in a 14-digit local timestamp of year, month, day, hour, minute
                // and second, so the names sort by time.
                DocumentFile documentFile = DocumentFile.fromTreeUri(requireContext(), treeUri).createFile("application/zip", "mindnote_backup_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                try (FileInputStream fi = new FileInputStream(backup); OutputStream fo = getContext().getContentResolver().openOutputStream(documentFile.getUri())) {
                    byte[] buf = new byte[2048];
                    while(true)
                    {
                        // read returns -1 at the end of the stream. For example, a 5000-byte file
                        // copies as 2048, 2048, then 904 bytes.
                        int sz = fi.read(buf);
                        if (sz <= 0)
                            break;
                        fo.write(buf,0,sz);
                    }
                    fo.flush();
                }

                return null;
            }).then(v->{
                // The time is stored only after the copy has succeeded.
                AppSettings.lastBackupTime=System.currentTimeMillis();
                AppSettings.saveSettings(getContext());
                Toast.makeText(getContext(),"备份完成",Toast.LENGTH_SHORT).show();
                getPreferenceManager().findPreference("doBackup").setSummary("上次备份：现在");
                // The row is disabled after a success, so a second backup can't be started from
                // this screen instance.
                getPreferenceManager().findPreference("doBackup").setEnabled(false);
                progressDialog.dismiss();

            }).Catch(e->{
                // This is the marker exception from the empty-path check.
                if(e instanceof NoSuchFieldException)
                    Toast.makeText(getContext(),"未选择备份路径",Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(),"备份失败:"+e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            });
            return true;
        }

        private boolean doRestore(Preference preference)
        {
            // Asks for confirmation before the file picker opens.
            new AlertDialog.Builder(getContext())
                    .setTitle("是否恢复备份？")
                    .setMessage("是否恢复备份？一些笔记可能会被覆盖")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The picker is filtered to zip files, and the chosen Uri goes to
                            // doRestoreAfterSelect.
                            selectRestoreFileLauncher.launch("application/zip");
                        }
                    }).create().show();

            return true;
        }
    }

    /**
     * Static so it needs only a Context. It builds a full backup on a new thread, then offers the
     * file to other apps through the system share chooser.
     */
    static void doExport(Context context)
    {
        ProgressDialog progressDialog = ProgressDialog.show(context,null,"正在导出...",true);
        progressDialog.setCancelable(false);
        Handler handler=new Handler();

        new Thread(()->{
            try {
                String backup=DocumentManager.backupAll(context);
                handler.post(()->{
                    Intent exportIntent = new Intent();
                    exportIntent.setAction(Intent.ACTION_SEND);
                    // Exposes the local zip as a content Uri through the file provider, with the
                    // package name as the authority.
                    Uri contentUri = ShareFileProvider.getUriForFile(context,context.getPackageName(),new File(backup));
                    exportIntent.putExtra(Intent.EXTRA_STREAM,contentUri);
                    exportIntent.setDataAndType(contentUri, "application/zip");
                    // The clip data and the read grant flag let the receiving app open that Uri.
                    exportIntent.setClipData( ClipData.newRawUri("", contentUri));
                    exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(exportIntent,"发送备份"));
                });
            }
            catch (IOException e)
            {
                e.printStackTrace();
                handler.post(()->
                {
                    Toast.makeText(context,"导出失败："+e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                });
            }
            // Queued after the chooser or error post, so the dialog closes after either one has
            // run.
            handler.post(progressDialog::dismiss);

        }).start();
    }
}
