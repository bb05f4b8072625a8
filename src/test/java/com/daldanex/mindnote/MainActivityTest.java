package com.daldanex.mindnote;

import static com.daldanex.mindnote.TestSupport.saveNote;
import static com.daldanex.mindnote.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.daldanex.mindnote.utils.DocumentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.loadingIndicator);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        return activity;
    }

    private static String titleAt(ListView list, int position) {
        return ((DocumentManager.DocumentInfo) list.getAdapter().getItem(position)).title;
    }

    @Test
    public void startShowsActiveNotesNewestFirst() throws Exception {
        saveNote("旧笔记", "a", 1_000_000_000_000L);
        saveNote("新笔记", "b", 1_600_000_000_000L);
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.listMain);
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
        assertEquals(View.GONE, activity.findViewById(R.id.listMain).getVisibility());
    }
}
