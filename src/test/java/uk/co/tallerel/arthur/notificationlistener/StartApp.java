/*
 * The launcher class is read from the manifest's launch intent and loaded by name, so it is
 * whatever the manifest declares. After the loaders finish, each page is selected without
 * animation and the clock is advanced so the page settles. The whole window is then drawn into a
 * bitmap saved as PNG, and the file path and page title are printed.
 */
package uk.co.tallerel.arthur.notificationlistener;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The README's start command, not a test: does the host's part (an installed app with an active
 * notification), launches the manifest's launcher activity under Robolectric, shows each page in
 * turn and writes a screenshot of each under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.installApp("com.example.mail", "Mail");
        // Created before the activity, so its receiver already listens on the command action when
        // the activity starts.
        AppTestSupport.startListener("com.example.mail", "2 new messages");
        Intent launcher = AppTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(AppTestSupport.app().getPackageName());
        FragmentActivity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(FragmentActivity.class), launcher).setup().get();
        AppTestSupport.awaitLoaders(activity);
        ViewPager pager = activity.findViewById(R.id.pager);
        File folder = new File("target/screenshots");
        // mkdirs does nothing when the folder exists; each run overwrites the page files.
        folder.mkdirs();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            // Advances the looper clock by half a second so pending layout and drawing run before
            // the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            File file = new File(folder, "page" + (page + 1) + ".png");
            screenshot(activity.getWindow().getDecorView(), file);
            System.out.println("Page " + (page + 1) + " (" + pager.getAdapter().getPageTitle(page)
                    + "): " + file.getAbsolutePath());
        }
    }

    private static void screenshot(View view, File file) throws IOException {
        // Sized from the laid-out decor view; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
