/*
 * Resolves the launcher activity through the package manager's launch intent and runs it through
 * create, start and resume. It then waits for loading to end before it reads the list and renders
 * the window. The wait, the list dump and the picture all read the same activity, so they must run
 * in that order.
 */
package com.daldanex.mindnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as its host: the launcher activity comes from
 * the manifest's MAIN/LAUNCHER filter. Prints what the list shows and saves a picture of the
 * window to target/app-start.png. Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage picks the activity from the MAIN/LAUNCHER filter, so renaming
        // the launcher needs no change here. Without such an activity the intent is null and
        // getComponent throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        View loading = activity.findViewById(R.id.loadingIndicator);
        // Polls at most 100 times, 20 ms apart, so for about two seconds. Each pass runs queued
        // main-looper work so the activity can hide the indicator. If the indicator stays visible,
        // the run goes on and prints whatever the screen shows.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("窗口标题：" + activity.getTitle());
        ListView list = activity.findViewById(R.id.listMain);
        if (activity.findViewById(R.id.emptyIndicator).getVisibility() == View.VISIBLE) {
            System.out.println("没有笔记（显示空列表提示）");
        } else {
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built from the adapter with no recycled view, so rows below the
                // visible area are printed too. Every row is expected to hold both text1 and
                // text2.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + "  "
                        + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
        }
        View window = activity.getWindow().getDecorView();
        // The qualifier sets a 360 by 640 dp screen at xhdpi, two pixels per dp, so the decor view
        // should measure about 720 by 1280 pixels. NATIVE graphics mode makes draw paint real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative, so target/ is resolved against the directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("画面已保存：target/app-start.png");
    }
}
