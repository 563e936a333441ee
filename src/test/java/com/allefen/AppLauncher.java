/*
 * Builds the launch intent from system properties, starts the activity and runs its queued
 * main-thread work. It then draws the decor view into a bitmap and walks the view tree for text.
 * Nothing is asserted, so only an exception fails it.
 */
package com.allefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts an activity of the app under Robolectric, the host here, and does the host's part: it
 * opens the activity (-Dlaunch.activity, by default the launcher SettingsActivity) with the intent
 * extras of -Dlaunch.extras (key=value, comma-separated; true, false and whole numbers are typed),
 * writes a PNG of the window to -Dlaunch.png (target/launch.png) and prints the texts on screen.
 * Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "com.allefen.settings.ui.SettingsActivity");
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        // An empty property splits into one empty string, which has no = and is skipped, as is any
        // other entry without =.
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            // Limit 2 splits at the first = only, so a=b=c gives key a and value b=c; keys and
            // values are not trimmed.
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) {
                continue;
            } else if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else if (pair[1].matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        // the host keeps the battery's state as a sticky broadcast, as the system does
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        // An unknown class name throws ClassNotFoundException; setup() takes the activity through
        // create, start, resume and visible.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        // Advances Robolectric's clock 500 ms on the main looper, running whatever the activity
        // posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        View window = activity.getWindow().getDecorView();
        // A window of zero width or height would make createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("launch.png", "target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window of " + name + " written to " + png);
        if (activity.getTitle() != null) {
            System.out.println("  [" + activity.getTitle() + "]");
        }
        printTexts(window);
    }

    private static void printTexts(View view) {
        // Skips hidden views together with their whole subtrees.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses print too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
