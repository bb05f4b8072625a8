/*
 * Exercises the note editor through the same path the note list uses: a MainActivity starts it
 * with EditorActivity.startEdit, and the started intent is turned into a live editor. Helpers edit
 * the EditText directly, replacing the selection as a keyboard would, or press toolbar buttons by
 * their label. Tests then compare the whole text and the cursor after each step. Saved notes are
 * read back from the file that DocumentManager reports, in the form title, newline, body, newline.
 * The fields info, controller and editor are overwritten by each open, so the helpers always act
 * on the most recent editor.
 */
package com.daldanex.mindnote;

import static com.daldanex.mindnote.TestSupport.menuItem;
import static com.daldanex.mindnote.TestSupport.openEditor;
import static com.daldanex.mindnote.TestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private DocumentManager.DocumentInfo info;
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;

    @After
    public void resetSettings() {
        // The font-size test stores 22 in this static field. Restoring 16 keeps later tests at the
        // same size.
        AppSettings.editorFontSize = 16;
    }

    /** Opens the note as the note list does. */
    private EditorActivity open(DocumentManager.DocumentInfo note) throws Exception {
        info = note;
        // A note list is built only to launch from, so the editor receives the exact intent the
        // list sends.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditorActivity.startEdit(main, note);
        controller = openEditor(shadowOf(main).getNextStartedActivity());
        editor = controller.get();
        return editor;
    }

    private EditorActivity open(String body) throws Exception {
        return open(saveNote("笔记", body, 1_000_000_000_000L));
    }

    /** Replaces the selection with the text, as the keyboard does. */
    private void type(String text) {
        EditText view = editor.editorView;
        // Replacing the text through the Editable, rather than calling setText, goes through the
        // same change path as typing. The Enter test relies on this to trigger auto-indent.
        view.getText().replace(view.getSelectionStart(), view.getSelectionEnd(), text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text() {
        return editor.editorView.getText().toString();
    }

    private void select(int start, int end) {
        editor.editorView.setSelection(start, end);
    }

    /** Clicks the editor's button with this label. */
    private void click(String label) {
        // The button bar is taken as the second child of the editor container's parent, and the
        // buttons as the bar's first child. Changing that layout order breaks every click.
        ViewGroup bar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.editorContainer).getParent()).getChildAt(1);
        ViewGroup buttons = (ViewGroup) bar.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (label.contentEquals(b.getText())) {
                assertTrue(b.performClick());
                return;
            }
        }
        // The test fails when no button carries the label, instead of silently doing nothing.
        throw new AssertionError("no button " + label);
    }

    private String saved() throws Exception {
        // Reads the file behind the note's current content info, so a save or rename is seen
        // exactly as it was written to disk.
        return new String(Files.readAllBytes(new File(DocumentManager.getDocumentContent(info).filePath).toPath()),
                StandardCharsets.UTF_8);
    }

    private String clipboard() {
        ClipData clip = ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Returns null when nothing was ever copied; copyAllAsksFirst relies on this after a
        // cancel.
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    private void setClipboard(String text) {
        ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    @Test
    public void typingIsSavedOnPauseAndBySaveItemWithCursor() throws Exception {
        open(DocumentManager.createNewDocument());
        type("第一行");
        // Pausing alone must write the file, before any save command is given.
        controller.pause();
        assertEquals(info.title + "\n第一行\n", saved());

        controller.resume();
        type("\n第二行");
        // Offset 2 is inside the first line. The save stores this cursor, and reopening the note
        // restores it.
        select(2, 2);
        menuItem(editor, "保存");
        idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(info.title + "\n第一行\n第二行\n", saved());

        EditorActivity again = open(info);
        // The editor shows only the body; the title line is kept out of the text.
        assertEquals("第一行\n第二行", again.editorView.getText().toString());
        assertEquals(2, again.editorView.getSelectionStart());
    }

    @Test
    public void renameSetsTitleAndBlankKeepsIt() throws Exception {
        open("正文");
        MenuItem rename = TestSupport.menu(editor).findItem(R.id.mnuEditorRenameView);
        // The rename field is a menu action view: expanding it shows the current title, and
        // collapsing it applies the new one.
        rename.expandActionView();
        EditText field = (EditText) rename.getActionView();
        assertEquals("笔记", field.getText().toString());
        field.setText("新标题");
        rename.collapseActionView();
        assertEquals("新标题", editor.getTitle().toString());

        rename.expandActionView();
        // A title of only spaces is ignored, so the earlier title stays.
        field.setText("  ");
        rename.collapseActionView();
        assertEquals("新标题", editor.getTitle().toString());
        // Going back saves the note with the new title as its first line.
        editor.onBackPressed();
        assertEquals("新标题\n正文\n", saved());
    }

    @Test
    public void enterAndNewLineButtonKeepIndent() throws Exception {
        open("    缩进四格\n下一行");
        select(4, 4);
        // Enter after the four leading spaces leaves them on the first line, and the text moved
        // down is expected to start with three spaces.
        type("\n");
        assertEquals("    \n   缩进四格\n下一行", text());

        open("      项目\n下一行");
        select(8, 8);
        // Offset 8 is right after 项目 (six spaces plus two characters). The new line copies the
        // six-space indent, so the cursor lands at 8 + 1 + 6 = 15.
        click("新行");
        assertEquals("      项目\n      \n下一行", text());
        assertEquals(15, editor.editorView.getSelectionStart());
    }

    @Test
    public void indentAndOutdentLineAndSelection() throws Exception {
        open("a\n  b\n    c");
        select(0, 0);
        // With no selection, only the cursor's line changes: a gains three spaces.
        click("加缩进");
        assertEquals("   a\n  b\n    c", text());

        select(0, text().length());
        // With the whole text selected, every line is indented: a goes from 3 to 6 spaces, b from
        // 2 to 6 and c from 4 to 9.
        click("加缩进");
        assertEquals("      a\n      b\n         c", text());

        select(0, text().length());
        // After four outdents all three lines are back at column zero, and nothing but spaces has
        // been removed.
        click("减缩进");
        click("减缩进");
        click("减缩进");
        click("减缩进");
        assertEquals("a\nb\nc", text());

        open("    d");
        // One outdent of a four-space line leaves three spaces.
        click("减缩进");
        assertEquals("   d", text());
    }

    @Test
    public void prefixButtonsSetReplaceAndClear() throws Exception {
        open("   任务");
        select(5, 5);
        // The cursor at offset 5 is inside the word, yet the prefix is placed right after the
        // three-space indent. A second prefix replaces the first, and 无前缀 removes it.
        click("-");
        assertEquals("   - 任务", text());
        click("√");
        assertEquals("   √ 任务", text());
        click("无前缀");
        assertEquals("   任务", text());
    }

    @Test
    public void moveLinesUpAndDown() throws Exception {
        open("a\nb\nc");
        select(2, 2);
        // Line b, where the cursor is, swaps with a, and the cursor follows to offset 0, the start
        // of b's new line. Moving up from the first line changes nothing.
        click("上移");
        assertEquals("b\na\nc", text());
        assertEquals(0, editor.editorView.getSelectionStart());
        click("上移");
        assertEquals("b\na\nc", text());

        select(0, 3);
        // The selection 0 to 3 covers lines b and a. Both move below c together, and the selection
        // still spans exactly that block. A second move down from the bottom does nothing.
        click("下移");
        assertEquals("c\nb\na", text());
        assertEquals("b\na", text().substring(editor.editorView.getSelectionStart(), editor.editorView.getSelectionEnd()));
        click("下移");
        assertEquals("c\nb\na", text());

        select(2, 2);
        // Offset 2 is line b in c, b, a. After moving down, b starts at 4 (c, newline, a,
        // newline), and moving it back up returns the cursor to 2.
        click("下移");
        assertEquals("c\na\nb", text());
        assertEquals(4, editor.editorView.getSelectionStart());
        click("上移");
        assertEquals("c\nb\na", text());
        assertEquals(2, editor.editorView.getSelectionStart());
    }

    @Test
    public void copyLineAndPasteLine() throws Exception {
        open("第一行\n\n第三行");
        select(1, 1);
        // Copying takes the cursor's whole line, without its line break.
        click("复制行");
        assertEquals("第一行", clipboard());
        assertEquals("已复制当前行", ShadowToast.getTextOfLatestToast());

        select(4, 4);
        // Offset 4 is the empty second line. Pasting there fills that line, while pasting on a
        // line that has text adds a new line.
        click("粘贴行");
        assertEquals("第一行\n第一行\n第三行", text());
        click("粘贴行");
        assertEquals("第一行\n第一行\n第一行\n第三行", text());

        setClipboard("甲\n乙");
        select(0, 0);
        click("粘贴行");
        // A clipboard text with a line break is inserted at the line start without an added break,
        // so 乙 joins the first line.
        assertEquals("甲\n乙第一行\n第一行\n第一行\n第三行", text());
    }

    @Test
    public void fontSizeIsAppliedAndKept() throws Exception {
        open("字");
        menuItem(editor, "字体大小");
        // Choosing the seventh entry is expected to set 22 sp, both on the view and in
        // AppSettings. Reopening a note checks that the size is kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        // applyDimension turns 22 sp into pixels with the display metrics, the same unit that
        // getTextSize reports.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, editor.getResources().getDisplayMetrics());
        assertEquals(px, editor.editorView.getTextSize(), 0.01);
        assertEquals(22, AppSettings.editorFontSize);
        assertEquals(px, open("字").editorView.getTextSize(), 0.01);
    }

    @Test
    public void copyAllAsksFirst() throws Exception {
        open("全部\n内容");
        menuItem(editor, "复制全部");
        // Cancelling must leave the clipboard untouched, which here means still null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(clipboard());

        menuItem(editor, "复制全部");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("全部\n内容", clipboard());
        assertEquals("内容已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsNoteFileThroughProvider() throws Exception {
        TestSupport.forgetSharedFolders();
        open("分享的内容");
        menuItem(editor, "发送笔记文件");
        Uri uri = TestSupport.sharedStream(editor, "发送笔记文件");
        // The shared Uri opens through the content resolver and yields the note file with its
        // title line.
        try (InputStream in = editor.getContentResolver().openInputStream(uri)) {
            assertEquals("笔记\n分享的内容\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void linedEditTextRulesEveryLine() throws Exception {
        open("一\n二");
        View view = editor.findViewById(R.id.editorMain);
        idle();
        // A one-element array lets the anonymous Canvas count drawLine calls, so each ruled line
        // counts once.
        int[] rules = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                rules[0]++;
            }
        };
        view.draw(canvas);
        EditText edit = (EditText) view;
        // The view must be taller than two line heights, so rules drawn below the text are counted
        // too.
        assertTrue(view.getHeight() / edit.getLineHeight() > 2);
        // One rule is drawn per line height over the whole view. For example, a view 400 px tall
        // with 40 px lines should draw 10 rules, more than its two lines of text.
        assertEquals(view.getMeasuredHeight() / edit.getLineHeight(), rules[0]);
    }
}
