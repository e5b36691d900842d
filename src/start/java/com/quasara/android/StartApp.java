/*
 * Follows a chain of activity starts from the launch intent. Each activity is built and set up,
 * then time is advanced in 100 ms steps until it starts another activity or 50 steps pass. Its
 * visible list rows are then printed, and intents aimed outside the app are logged and skipped.
 * When no in-app start remains, the last activity's decor view is drawn into a bitmap and written
 * as a PNG.
 */
package com.quasara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Pstart), not a test: launches the app under Robolectric as a
 * launcher does, with the news server stand-in started first. It does the host's part only: runs
 * the main looper, lets background work finish, starts each activity the app starts, prints each
 * screen reached, and saves the last one as target/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the first activity is built, so requests made from onCreate have the
        // server to reach.
        NewsServer.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Declared outside the loop so that, when the chain ends, it still holds the last screen
        // for the snapshot.
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // Background work and the app's own delays run until the screen starts another one
            // or stays put for five seconds.
            for (int i = 0; i < 50 && intent == null; i++) {
                // Both clocks move: looper time makes posted delays fall due, and the real sleep
                // gives background threads time to finish. Fifty passes give about five seconds of
                // each.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            print(activity);
            // Skips starts with no component (implicit intents) or another package. The first
            // in-app start ends this loop and is built on the next outer pass; when the queue
            // empties, intent is null and the chain stops.
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(activity.getPackageName()))) {
                System.out.println("  started outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The qualifiers fix the screen at 360×640 dp at xhdpi (density 2), so a full-screen decor
        // view gives a 720×1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/last-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen saved as " + png.getAbsolutePath());
    }

    private static void print(Activity activity) {
        // The title is printed in quotes so an empty title still shows as "".
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        List<ListView> lists = new ArrayList<>();
        findLists(activity.getWindow().getDecorView(), lists);
        for (ListView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                findTexts(list.getChildAt(i), texts);
                System.out.println("  row: " + String.join(" | ", texts));
            }
        }
    }

    private static void findLists(View view, List<ListView> lists) {
        // Only shown lists are collected, and a list's children are not searched for nested lists.
        // Rows come from getChildCount, so only rows currently laid out get printed.
        if (view instanceof ListView && view.isShown()) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static void findTexts(View view, List<String> texts) {
        // Collects each shown, non-empty TextView, and TextViews that are ViewGroups are not
        // descended into. A row holding a title and a date prints as "title | date".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
