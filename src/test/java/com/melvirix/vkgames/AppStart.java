/*
 * Starts MainActivity on a 360 x 640 dp screen with native graphics and waits for the feed to
 * fill. It then prints the tab bar and each visible post with its counts, and draws the whole
 * window to a PNG file. Server setup and state cleanup come from AppTestBase.
 */
package com.melvirix.vkgames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README: mvn -Pstart test): launches MainActivity as the launcher does against
 * the stand-in server, prints what the main screen shows and saves it to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // More than two items means posts arrived beyond the header rows.
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        // images come from the server and reach their views through Picasso's delayed messages
        for (int i = 0; i < 20; ++i) {
            // Twenty rounds of 100 ms looper time give about two seconds of simulated time, with
            // short real sleeps so background loads can progress between rounds.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        StringBuilder tabs = new StringBuilder("Tabs:");
        ViewGroup tabBar = (ViewGroup) activity.findViewById(R.id.tab_bar);
        for (int i = 0; i < tabBar.getChildCount(); ++i) {
            TextView tab = (TextView) tabBar.getChildAt(i);
            // The selected tab is printed inside square brackets.
            tabs.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
        }
        System.out.println(tabs);
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.text_view);
            // Only rows that have a text_view are printed, and such rows must also hold the three
            // count views read below.
            if (text != null) {
                System.out.println("Post: " + text.getText().toString().replace('\n', ' ')
                        + " | comments " + ((TextView) row.findViewById(R.id.comments_text)).getText()
                        + ", likes " + ((TextView) row.findViewById(R.id.like_text)).getText()
                        + ", reposts " + ((TextView) row.findViewById(R.id.share_text)).getText());
            }
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup() has already laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        FileOutputStream output = new FileOutputStream(file);
        // The target directory must already exist, or the FileOutputStream constructor above
        // throws.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("Main screen saved to " + file.getAbsolutePath());
    }
}
