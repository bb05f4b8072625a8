/*
 * Shows the notes from one of two folders, active or done, as a list, and lets the user open, move
 * or delete them. The showDone flag picks the folder. loadData reads that folder through
 * DocumentManager on a worker thread and puts a new NoteAdapter on the list. It runs on every
 * resume and after each move, delete or view change. The options menu switches to the done view
 * and toggles the transparent window setting. Back and up leave the done view before doing their
 * default action.
 */
package com.daldanex.mindnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentEditingPositionManager;
import com.daldanex.mindnote.utils.DocumentManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private ListView listMain;
    private LinearLayout emptyIndicator;
    private LinearLayout loadingIndicator;
    private ImageButton btnAdd;
    /**
     * Picks the folder that loadData lists. Only the menu handler sets it to true. Back and up
     * reset it to false, so the done view is always one step away from the active list.
     */
    boolean showDone;
    /**
     * Counts loadData calls. Each load keeps the number it got, so a result can tell whether a
     * newer load has started since.
     */
    private int loadCount;

    private void initUI(){
        showDone = false;
        listMain = findViewById(R.id.listMain);
        emptyIndicator = findViewById(R.id.emptyIndicator);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        btnAdd = findViewById(R.id.btnAdd);

        listMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the current NoteAdapter, so its isDone matches the folder it
                // was listed from.
                DocumentManager.DocumentInfo info = (DocumentManager.DocumentInfo)parent.getAdapter().getItem(position);
                EditorActivity.startEdit(MainActivity.this, info);
            }
        });

        listMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DocumentManager.DocumentInfo info = (DocumentManager.DocumentInfo)parent.getAdapter().getItem(position);
                // Done notes get two actions, restore at index 0 and delete at index 1. Active
                // notes get only "move to done" at index 0, so which==1 can only happen for a done
                // note.
                List<String> actions = new ArrayList<>();
                if(info.isDone){
                    actions.add("移出已完成");
                    actions.add("彻底删除");
                }else{
                    actions.add("移动到已完成");
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(info.title)
                        .setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 moves the note to the other folder, and info.isDone
                                // gives the direction. The list is then reloaded, because info
                                // itself is not updated.
                                if(which==0){
                                    if(info.isDone){
                                        DocumentManager.moveDocumentToActive(info);
                                    }else{
                                        DocumentManager.moveDocumentToDone(info);
                                    }
                                    loadData();
                                }
                                if(which==1){
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("确认删除").setMessage("是否删除：" + info.title)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DocumentManager.deleteDocument(info);
                                                    // The saved editing position is keyed by file name,
                                                    // so it is dropped along with the file.
                                                    DocumentEditingPositionManager.removeDocumentPosition(MainActivity.this, info);
                                                    loadData();
                                                    Toast.makeText(MainActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, null).create().show();
                                }
                            }
                        }).create().show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUI();
        // loadData in onResume sets the title again, to the one for the current mode.
        setTitle("笔记列表");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so notes created or edited in the editor show up with their new
        // titles and order.
        loadData();
    }

    /**
     * Sets the title and up button for the current mode. It then reads files on a worker thread
     * and applies the result on the UI thread. Each load builds a new adapter instead of updating
     * one in place. Only the latest load is applied, so a slower earlier one cannot replace it.
     */
    private void loadData(){
        if(showDone){
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            setTitle("已完成的笔记");
        }else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            setTitle("笔记列表");
        }
        loadingIndicator.setVisibility(View.VISIBLE);
        // For example, if loads 1 and 2 start and load 1 finishes last, it sees loadCount 2 and
        // returns without touching the views.
        int load = ++loadCount;
        new Thread(() -> {
            // showDone is read on the worker thread when it runs, not when the load starts.
            List<DocumentManager.DocumentInfo> list = DocumentManager.listDocuments(showDone);
            runOnUiThread(() -> {
                if(load != loadCount) return;
                loadingIndicator.setVisibility(View.GONE);
                // New notes can only be added from the active view.
                btnAdd.setVisibility(showDone ? View.GONE : View.VISIBLE);
                // On an empty result the old adapter stays in place, but the list is hidden behind
                // the empty indicator.
                if(list.size()==0){
                    listMain.setVisibility(View.GONE);
                    emptyIndicator.setVisibility(View.VISIBLE);
                }else{
                    listMain.setVisibility(View.VISIBLE);
                    emptyIndicator.setVisibility(View.GONE);
                    listMain.setAdapter(new NoteAdapter(list));
                }
            });
        }).start();
    }

    public void newDocument(View view) {
        // createNewDocument writes no file. It only builds a new name and a default title, which
        // go to the editor.
        EditorActivity.startEdit(this, DocumentManager.createNewDocument());
    }

    public void mnuShowDoneClick(MenuItem item) {
        // The checkable item is flipped by hand, because Android does not toggle menu check state
        // on its own.
        item.setChecked(!item.isChecked());
        showDone = item.isChecked();
        loadData();
    }

    public void mnuToggleTransparent(MenuItem item) {
        item.setChecked(!item.isChecked());
        // The setting is saved before the activity is recreated, so the new value is kept across
        // restarts.
        AppSettings.transparentWindow = item.isChecked();
        AppSettings.saveSettings(this);
        // Recreation is posted with a 300 ms delay rather than run inside the menu callback.
        hWnd.postDelayed(() -> {
            recreate();
        }, 300);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The check marks are synced on open, because back and up can change showDone without
        // touching the menu items.
        menu.findItem(R.id.mnuMainShowCompleted).setChecked(showDone);
        menu.findItem(R.id.mnuMainTransparentWindow).setChecked(AppSettings.transparentWindow);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onBackPressed() {
        // From the done view, back returns to the active list. Only on the active list does back
        // fall through to the default.
        if(showDone){
            showDone = false;
            loadData();
        }else
            super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Mirrors onBackPressed for the action bar up button, which loadData enables only in the
        // done view.
        if(showDone){
            showDone = false;
            loadData();
            return true;
        }else{
            return super.onSupportNavigateUp();
        }
    }

    public void mnuExportClick(MenuItem item) {
        startActivity(new Intent(this, BackupActivity.class));
    }

    class NoteAdapter extends ArrayAdapter<DocumentManager.DocumentInfo>{

        public NoteAdapter(List<DocumentManager.DocumentInfo> list) {
            // The adapter wraps the given list directly, and each loadData builds a new one.
            super(MainActivity.this, R.layout.list_adapter, list);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if(convertView == null){
                // Inflates only when no recycled view is offered. The layout must contain the
                // text1 and text2 ids looked up below.
                convertView = getLayoutInflater().inflate(R.layout.list_adapter, null, false);
            }
            DocumentManager.DocumentInfo info = getItem(position);
            TextView text1 = convertView.findViewById(android.R.id.text1);
            TextView text2 = convertView.findViewById(android.R.id.text2);

            text1.setText(info.title);
            // The second line shows the file's modification time, formatted with the shared
            // dateFormat.
            text2.setText(DocumentManager.dateFormat.format(info.lastModified));
            return convertView;
        }
    }
}
