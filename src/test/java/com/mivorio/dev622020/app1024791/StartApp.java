/*
 * Launches the launcher activity under Robolectric with native rendering at a fixed 411x731 dp
 * screen, then calls the host's deliver step after setup. It then forces a measure and layout of
 * the decor view and draws it into a bitmap that is saved as a PNG. Finally it walks the view tree
 * depth-first and prints every visible, non-empty text in tree order.
 */
package com.mivorio.dev622020.app1024791;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app the way its host does (README: mvn -q test -Dtest=StartApp): opens the launcher
 * activity, runs the services it starts, writes the screen to target/screen.png and prints the
 * texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audio585994 activity = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();
        View screen = activity.getWindow().getDecorView();
        // Re-measuring and laying out at the window's own size with EXACTLY specs makes any view
        // changes made after setup, such as during deliver, show up in the drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        // A zero width or height here makes createBitmap throw, so the decor view must already
        // have a size from setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or this throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/screen.png; texts on it:");
        printTexts(screen);
    }

    /**
     * isShown requires the view and all its ancestors to be visible and attached. Children of
     * hidden groups are still visited but fail that check.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
