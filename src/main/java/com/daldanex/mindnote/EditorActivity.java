/*
 * Edits one note in an EditText, with a set of line-based editing tools and automatic saving.
 * onCreate runs initUI before loadData, because loadData sets the text size on editorView and
 * fills it with the document read through DocumentManager. A TextWatcher sets modified only after
 * loaded is true, and the pause, back, up and destroy handlers call save only while modified is
 * set. The indent, marker, copy and paste tools all go through replaceLine, which widens the
 * cursor or selection to whole lines and passes each line to a TextProcessor. MindNoteInputFilter
 * carries the current indentation onto each new line, and forceNewLine reuses it.
 */
package com.daldanex.mindnote;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentEditingPositionManager;
import com.daldanex.mindnote.utils.DocumentManager;
import com.daldanex.mindnote.utils.RunUtils;
import com.daldanex.mindnote.utils.ShareFileProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class EditorActivity extends BaseActivity {

    /**
     * Indentation unit in spaces. Enter keeps leading spaces rounded down to a multiple of it, and
     * the indent buttons snap to multiples of it.
     */
    public static final int TAB_WIDTH = 3;
    EditText editorView;
    LinearLayout editorContainer;

    /**
     * Returning null keeps the input as typed, as InputFilter requires. Otherwise the lone newline
     * is replaced by a newline plus the current line's aligned leading spaces.
     */
    public static class MindNoteInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only a single '\n' inserted without replacing a range qualifies, so pastes, longer
            // inserts and typing over a selection pass through unchanged.
            if (end - start == 1 && source.charAt(0) == '\n' && dend == dstart) {
                int dend_real;
                // At offset 0 there is no line before the cursor to copy from, so the newline goes
                // in plain.
                if (dstart - 1 < 0) {
                    return null;
                }
                // Walks back to the previous '\n' or to index 0. The loop stops at 0 without
                // testing it, so the next line decides whether index 0 is itself a separator.
                for (dend_real = dstart - 1; dend_real > 0 && dest.charAt(dend_real) != '\n'; ) {
                    dend_real--;
                }
                // Steps past the separator so dend_real becomes the first character of the
                // cursor's line. On the first line, where index 0 is not '\n', it stays 0.
                if (dest.charAt(dend_real) == '\n') dend_real++;
                int initial_whitespaces = 0;
                // Stops at the cursor, so pressing Enter inside the indentation only copies the
                // spaces to the left of it.
                while (dend_real < dend && dend_real < dest.length() && dest.charAt(dend_real) == ' ') {
                    dend_real++;
                    initial_whitespaces++;
                }
                // Integer division rounds down: 7 spaces with TAB_WIDTH 3 gives 7/3 = 2, times 3 =
                // 6 spaces.
                initial_whitespaces /= TAB_WIDTH;
                initial_whitespaces *= TAB_WIDTH;

                StringBuilder result = new StringBuilder("\n");
                for (int i = 0; i < initial_whitespaces; ++i) result.append(' ');
                return result.toString();
            }
            return null;
        }
    }

    private void initUI() {

        editorView = findViewById(R.id.editorMain);
        editorContainer = findViewById(R.id.editorContainer);
        // setFilters replaces the whole array, so the existing filters are copied first and the
        // new one is appended after them.
        InputFilter[] filters = editorView.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new MindNoteInputFilter();
        editorView.setFilters(newFilters);
        editorView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // loadData sets loaded only after editorView.setText, in the same runnable, so
                // filling the editor with the loaded text does not count as a change.
                if (loaded) {
                    modified = true;
                }
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Once the window has focus the container has been laid out, so its size is known. The
            // editor's minimum size is set to that size less the dp2pix margins.
            editorView.setMinWidth(editorContainer.getWidth() - 1 - dp2pix(12));
            editorView.setMinHeight(editorContainer.getHeight() - 1 - dp2pix(18));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        initUI();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor, menu);
        // Expanding the rename item shows an EditText holding the current title; collapsing it
        // commits whatever was typed.
        MenuItem renameMenuItem = menu.findItem(R.id.mnuEditorRenameView);
        renameMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ((EditText) item.getActionView()).setText(content.title);
                Log.w("Did the object changed? ", "" + item.getActionView().toString());

                // The action view is fetched from the item again each time
                hWnd.post(() -> {

                    ((EditText) item.getActionView()).requestFocus();
                    ((EditText) item.getActionView()).setOnFocusChangeListener((v, hasFocus) -> {
                        // Losing focus collapses the item after 100 ms, which runs
                        // onMenuItemActionCollapse and so commits the title.
                        if (!hasFocus) {
                            hWnd.postDelayed(item::collapseActionView, 100);
                        }
                    });
                });

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                String nTitle = ((EditText) item.getActionView()).getText().toString();
                // A blank or whitespace-only entry such as "   " trims to empty and keeps the old
                // title. modified is still set either way.
                if (TextUtils.isEmpty(nTitle.trim())) {
                    nTitle = content.title;
                }
                content.title = nTitle;
                setTitle(content.title);
                modified = true;
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The single-line path replaces the line with the processor's result and shifts the cursor by
     * the change in length. The multi-line path processes each line separately, keeps a line whose
     * result is null, rejoins the lines with '\n' and selects the rewritten block.
     */
    private void replaceLine(TextProcessor processor) {
        Editable editable = editorView.getEditableText();
        int selStart = editorView.getSelectionStart();
        int lineStart = 0;
        int lineEnd = 0;
        if (editable.length() > 0) {
            // Locate line start
            if (selStart == 0) {
                lineStart = 0;
            } else {
                // Moves back until the preceding character is a separator, giving the start of the
                // line that holds selStart.
                for (lineStart = selStart; lineStart > 0 && editable.charAt(lineStart - 1) != '\n'; ) lineStart--;
            }
            // Locate line end
            lineEnd = editorView.getSelectionEnd();
            // Extends the end forward to the next '\n' (exclusive) or to the end of the text. On
            // empty text both bounds stay 0, so the processor receives an empty line.
            if (lineEnd != editable.length() && editable.charAt(lineEnd) != '\n') {
                for (; lineEnd < editable.length() && editable.charAt(lineEnd) != '\n'; ) lineEnd++;
            }
        }
        CharSequence selection = editable.subSequence(lineStart, lineEnd);

        if (selection.toString().contains("\n")) {
            StringBuilder strBuilder = new StringBuilder();
            // The limit of -1 keeps trailing empty strings, so "a\n" splits into ["a", ""] and
            // rejoins with its final separator.
            String[] lines = selection.toString().split(Pattern.quote("\n"), -1);
            for (int i = 0; i < lines.length; ++i) {
                CharSequence line = lines[i];
                CharSequence processed = processor.process(line);
                if (processed != null) line = processed;
                if (i != 0) strBuilder.append('\n');
                strBuilder.append(line);
            }

            editable.replace(lineStart, lineEnd, strBuilder.toString());
            // Selecting the whole rewritten block lets a repeated indent press act on the same
            // lines.
            editorView.setSelection(lineStart, lineStart + strBuilder.length());
        } else {
            CharSequence processed = processor.process(selection);

            // If a previous selection exist and we are about to copy the line into clipboard,
            // The cursor or the selection should not move.
            int offsetSelStart = editorView.getSelectionStart();

            // Example: the line starts at 10 and the cursor is at 11; indenting "ab" to "   ab"
            // gives diff 3, so the cursor moves to 14 and stays before 'b'.
            int diff = processed.length() - selection.length();
            offsetSelStart += diff;
            // Outdenting near the start of the text can push the offset below zero, so it is
            // clamped.
            if (offsetSelStart < 0) offsetSelStart = 0;

            if (processed != null) {
                editable.replace(lineStart, lineEnd, processed);

                if (offsetSelStart > editable.length()) offsetSelStart = editable.length();
                editorView.setSelection(offsetSelStart);
            }
        }
    }

    /**
     * Forward from 3 gives 3 + 3 = 6, and forward from 4 gives (4/3)*3 + 3 = 6, plus 3 = 9.
     * Backward from 4 gives 3, from 3 gives 0, and 0 stays 0.
     */
    private CharSequence changeIndent(CharSequence line, boolean forward) {
        int currentIndent = 0;
        for (int i = 0; i < line.length() && line.charAt(i) == ' '; ++i) currentIndent++;
        int targetIndent = currentIndent;
        if (forward) {
            if (currentIndent % TAB_WIDTH != 0) {
                targetIndent = (currentIndent / TAB_WIDTH) * TAB_WIDTH + TAB_WIDTH;
            } else {
                targetIndent = currentIndent;
            }
            targetIndent += TAB_WIDTH;
        } else {
            if (currentIndent % TAB_WIDTH != 0) {
                targetIndent = (currentIndent / TAB_WIDTH) * TAB_WIDTH;
            } else if (currentIndent > 0) {
                targetIndent = currentIndent - TAB_WIDTH;
            } else {
                targetIndent = currentIndent;
            }
        }
        StringBuilder newString = new StringBuilder();
        for (int c = 0; c < targetIndent; ++c) newString.append(' ');
        // Everything after the leading spaces is kept as it was.
        newString.append(line.subSequence(currentIndent, line.length()));

        return newString.toString();
    }

    public void indentSub(View v) {
        replaceLine(x -> changeIndent(x, false));
    }

    public void indentAdd(View v) {
        replaceLine(x -> changeIndent(x, true));
    }

    /**
     * Moves to the end of the current line, then asks a fresh MindNoteInputFilter for the newline
     * with indentation by calling it directly with an empty range at that point.
     */
    public void forceNewLine(View v) {
        Editable editable = editorView.getEditableText();
        int selStart = editorView.getSelectionStart();
        // Stops on the line's '\n' or at the end of the text, so the new line starts right after
        // the current one.
        for (; selStart < editable.length() && editable.charAt(selStart) != '\n'; ) selStart++;
        editorView.setSelection(selStart);
        MindNoteInputFilter filter = new MindNoteInputFilter();
        CharSequence toInsert = "\n";
        // For the line "   - item" this returns "\n   ", so four characters are inserted and the
        // cursor lands after the spaces. At offset 0 it returns null and a plain "\n" is used.
        CharSequence autoFill =
                filter.filter(toInsert, 0, toInsert.length(), editorView.getText(), selStart, selStart);
        if (autoFill != null) toInsert = autoFill;
        int offsetSelStart = selStart;
        offsetSelStart += toInsert.length();
        // The inserted string is longer than one character, so the attached MindNoteInputFilter,
        // which reacts only to a lone '\n', leaves it as it is.
        editable.insert(selStart, toInsert);

        if (offsetSelStart > editable.length()) offsetSelStart = editable.length();
        editorView.setSelection(offsetSelStart);
    }

    /**
     * Keeps the leading spaces and drops one existing marker from availablePrefixChars, but only
     * when a space follows it. It then adds the new marker and a space, or nothing when pfxChar is
     * '\0'. Example: "  * task" with '-' becomes "  - task", and with '\0' becomes "  task".
     */
    private void changeLinePrefixChar(char pfxChar) {
        replaceLine(x -> {
            CharSequence selection = x;
            int currentIndent = 0;
            for (int i = 0; i < selection.length() && selection.charAt(i) == ' '; ++i) currentIndent++;

            selection = selection.subSequence(currentIndent, selection.length());

            if (selection.length() >= 2) {

                for (int i = 0; i < availablePrefixChars.length; ++i) {
                    if (selection.charAt(0) == availablePrefixChars[i] && selection.charAt(1) == ' ') {
                        selection = selection.subSequence(2, selection.length());
                        break;
                    }
                }
            }
            StringBuilder pfx = new StringBuilder();
            for (int i = 0; i < currentIndent; ++i) pfx.append(' ');
            if (pfxChar != '\0') {
                return pfx.toString() + pfxChar + " " + selection;
            } else {
                return pfx.toString() + selection;
            }

        });
    }

    /**
     * Markers that changeLinePrefixChar recognises and strips before applying a new one.
     */
    char[] availablePrefixChars = {'-', '+', '*', '?', '>', '×', '√', '!'};

    public void linePrefix(View v) {
        String pfx = ((Button) v).getText().toString();
        // A one-character button label is used as the marker; a longer label means the marker is
        // removed.
        if (pfx.length() > 1) {
            changeLinePrefixChar('\0');
        } else {
            changeLinePrefixChar(pfx.charAt(0));
        }
    }

    /**
     * Swaps the line or lines under the cursor or selection with the neighbouring line, negative
     * meaning up. Unlike replaceLine, lineEnd here includes the block's trailing '\n', so the
     * removed block carries its separator.
     */
    private void moveDirection(int direction) {
        Editable editable = editorView.getEditableText();
        int selStart = editorView.getSelectionStart();
        boolean hasSel = editorView.getSelectionStart() != editorView.getSelectionEnd();
        int lineStart = 0;
        int lineEnd = 0;
        if (editable.length() > 0) {
            // Locate line start
            if (selStart == 0) {
                lineStart = 0;
            } else {
                for (lineStart = selStart; lineStart > 0 && editable.charAt(lineStart - 1) != '\n'; ) lineStart--;
            }
            // Locate line end
            lineEnd = editorView.getSelectionEnd();
            if (lineEnd != editable.length()) {
                if (editable.charAt(lineEnd) != '\n') {
                    for (; lineEnd < editable.length() && editable.charAt(lineEnd) != '\n'; ) lineEnd++;
                }
                if (lineEnd < editable.length()) lineEnd++;
            }
        }
        if (direction == 0) return;
        // There is nothing above the first line or below the last one to swap with.
        if (lineStart == 0 && direction < 0) return;
        if (lineEnd == editable.length() && direction > 0) return;

        CharSequence line = editable.subSequence(lineStart, lineEnd);
        if (line.length() <= 0) return;
        // The last line has no separator of its own, so moving it up takes the one before it.
        int cutStart = lineStart;
        if (direction < 0 && line.charAt(line.length() - 1) != '\n') cutStart--;
        // ensure the moved text ends with a line separator
        if (line.charAt(line.length() - 1) != '\n') {
            line = line + "\n";
        }
        // Save offset to the beginning of the line or it will be wrong after removing the original line;
        int offset = 0;
        // With no selection, the cursor's column within the line is saved so it can be restored
        // after the move. A selection is instead reselected around the moved block.
        if (!hasSel) offset = editorView.getSelectionStart() - lineStart;
        editable.replace(cutStart, lineEnd, "");
        if (direction > 0) {
            // After the removal, lineStart points at the following line. This walks to that line's
            // end and past its separator so the block is inserted after it. Trace: in "a\nb"
            // moving "a\n" down leaves "b", reaches the end, inserts "\na", and the cursor lands
            // at 2 before 'a'.
            for (; lineStart < editable.length() && editable.charAt(lineStart) != '\n'; ) lineStart++;
            if (lineStart < editable.length()) {
                lineStart++; //Skip the seperator
            } else { //That's the end of the file.
                //Shift the seperator '\n' to the head;
                line = "\n" + line.subSequence(0, line.length() - 1);
                offset++; // the cursor stays on the moved line, past that separator
            }
            editable.insert(lineStart, line);
        } else {
            // Steps back over the previous line's separator and then to that line's start. Trace:
            // in "a\nb" moving "b" up cuts from 1, leaves "a", and inserts "b\n" at 0.
            if (lineStart > 0) lineStart--;
            for (; lineStart > 0 && editable.charAt(lineStart - 1) != '\n'; ) lineStart--;
            editable.insert(lineStart, line);
        }

        // The added separator at the head or tail of line is left out of the restored selection,
        // so only the moved text is selected.
        if (!hasSel) {
            editorView.setSelection(lineStart + offset);
        } else {
            if (line.charAt(0) == '\n') {
                editorView.setSelection(lineStart + 1, lineStart + line.length());
            } else if (line.charAt(line.length() - 1) == '\n') {
                editorView.setSelection(lineStart, lineStart + line.length() - 1);

            } else {
                editorView.setSelection(lineStart, lineStart + line.length());

            }
        }

    }

    public void moveUp(View v) {
        moveDirection(-1);
    }

    public void moveDown(View v) {
        moveDirection(1);
    }

    /**
     * Reuses replaceLine to find the whole current line; the processor returns the text unchanged,
     * so only the clipboard changes and diff 0 keeps the cursor in place.
     */
    public void copyLine(View v) {
        replaceLine(selection -> {
            setClipboard(selection.toString());
            return selection;
        });
    }

    public void pasteLine(View v) {
        String clip = getClipboard();

        if (TextUtils.isEmpty(clip)) return;

        // Clipboard text with several lines is inserted at the cursor as it is, without any line
        // handling.
        if (clip.contains("\n")) {
            editorView.getText().insert(editorView.getSelectionStart(), clip);
            return;
        }

        // Used as a mutable holder that the lambda can set, since captured locals must be
        // effectively final.
        AtomicBoolean replaced = new AtomicBoolean(false);
        replaceLine(x -> {
            if (x.length() == 0) {
                replaced.set(true);
                return clip;
            }
            return x;
        });
        // When the current line is not empty, a new indented line is opened below it. replaceLine
        // then replaces that whole line, indentation included, with the clipboard text.
        if (!replaced.get()) {
            forceNewLine(v);
            replaceLine(x -> clip);
        }
    }


    private void setClipboard(String text) {

        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        cm.setPrimaryClip(clip);
        Toast.makeText(this, "已复制当前行", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads only the first clip item. It returns "" when there is no clip, no items, or no text,
     * and also on any exception, which also shows a toast.
     */
    private String getClipboard() {
        String result = "";

        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                if (item.getText() == null) {
                    return "";
                }
                result = item.getText().toString();
            }
            return result;
        } catch (Exception e) {
            Toast.makeText(this, "读取剪切板失败，请检查APP权限", Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    /**
     * content is null until loadData's read succeeds. The rename handlers, save, copy-all and
     * share all read it.
     */
    DocumentManager.DocumentContent content = null;
    DocumentManager.DocumentInfo info = null;
    boolean loaded = false;
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_TITLE = "title";

    /**
     * Passes the file name, done flag and title under the keys that loadData reads back, where
     * isDone defaults to false.
     */
    public static void startEdit(Context act, DocumentManager.DocumentInfo doc) {
        Intent i = new Intent(act, EditorActivity.class);
        i.putExtra(EXTRA_FILE, doc.fileName);
        i.putExtra(EXTRA_TYPE, doc.isDone);
        i.putExtra(EXTRA_TITLE, doc.title);
        act.startActivity(i);
    }

    private void loadData() {
        info = new DocumentManager.DocumentInfo();
        Intent i = getIntent();
        info.fileName = i.getStringExtra(EXTRA_FILE);
        info.title = i.getStringExtra(EXTRA_TITLE);
        info.isDone = i.getBooleanExtra(EXTRA_TYPE, false);
        editorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.editorFontSize);
        // The read runs inside RunUtils.runNoStrict, and the view updates are posted back with
        // runOnUiThread.
        RunUtils.runNoStrict(() -> {
            try {
                content = DocumentManager.getDocumentContent(info);

                runOnUiThread(() -> {
                    setTitle(content.title);

                    editorView.setText(content.content);

                    // Focus is requested in one posted message, and the saved cursor position is
                    // restored in a later one. A failing setSelection, for example when the stored
                    // position is past the end of the text, is ignored.
                    hWnd.post(() -> {
                        editorView.requestFocus();
                        hWnd.post(() -> {
                            int pos = DocumentEditingPositionManager.getDocumentPosition(this, info);
                            try {
                                editorView.setSelection(pos);
                            } catch (Exception e) {
                            }
                        });
                    });
                    // Until this runs, save does nothing and text changes do not set modified.
                    loaded = true;
                });
            } catch (IOException e) {
                e.printStackTrace();
                // If the read fails, the editor shows the error and closes rather than editing an
                // empty note.
                runOnUiThread(() -> {
                    Toast.makeText(this, "读取文件出错：" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    boolean modified = false;

    /**
     * The text and the cursor are captured on the calling thread before the write. modified is
     * cleared only after both the document and the cursor position have been stored. announce
     * controls only the success toast.
     */
    private void save(boolean announce) {
        if (loaded) {
            content.content = editorView.getText().toString();
            int curCursor = editorView.getSelectionStart();
            RunUtils.runNoStrict(() -> {
                try {
                    DocumentManager.saveDocumentContent(content);
                    DocumentEditingPositionManager.setDocumentPosition(this, info, curCursor);
                    modified = false;
                    if (announce) runOnUiThread(() -> Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show());
                } catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(this, "保存失败：" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
            });


        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves only when there are unsaved edits, as the back, up and destroy handlers below also
        // do.
        if (modified) {
            save(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (modified) {
            // Save runs before super.onBackPressed closes the activity.
            save(false);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (modified) {
            save(false);
        }
        finish();
        return true;
    }


    @Override
    protected void onDestroy() {
        if (modified) {
            save(false);
        }
        super.onDestroy();
    }

    public void mnuSaveClick(MenuItem mi) {
        save(true);
    }

    /**
     * The two arrays run in parallel: index i picks both the label and the size in sp, so "100%"
     * maps to 16. The choice is stored in AppSettings, saved, and applied to the editor at once.
     */
    public void mnuFontSizeClick(MenuItem mi) {
        String[] sizes = new String[]{"50%", "65%", "80%", "100%", "120%", "140%", "160%"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("字体大小：");
        final int[] sizeInts = new int[]{10, 12, 14, 16, 18, 20, 22};
        builder.setItems(sizes, (dialogInterface, i) -> {
            int fontSize = AppSettings.editorFontSize = sizeInts[i];
            AppSettings.saveSettings(EditorActivity.this);
            editorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Only after the user confirms is the whole text copied, with the note title as the clip
     * label.
     */
    public void mnuCopyAll(MenuItem item) {
        new AlertDialog.Builder(this)
                .setTitle("复制全部").setMessage("是否允许 " + getString(R.string.app_name) + " 访问剪切板？")
                .setPositiveButton("允许一次", (dialog, which) -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText(content.title, editorView.getText().toString()));

                    Toast.makeText(this, "内容已复制", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("取消", null).create().show();
    }

    /**
     * Callback used by replaceLine. A null result keeps the line unchanged in the multi-line path.
     */
    @FunctionalInterface
    private interface TextProcessor {
        CharSequence process(CharSequence line);
    }

    /**
     * Calls save without a toast, then shares content.filePath through a ShareFileProvider content
     * URI. The URI goes in the stream extra, the data and the clip data, with read permission
     * granted to the receiving app.
     */
    public void mnuShareDocumentClick(MenuItem mi) {
        save(false);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        Uri u = ShareFileProvider.getUriForFile(this, getPackageName(), new File(content.filePath));
        share.putExtra(Intent.EXTRA_STREAM, u);
        share.setDataAndType(u, "text/plain");
        share.setClipData(ClipData.newRawUri("", u));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "发送笔记文件"));
    }
}
