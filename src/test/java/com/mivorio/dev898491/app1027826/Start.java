/*
 * Picks the activity class, starts both services and binds AudioService through Host before
 * building the activity, then calls Host.run before anything is read. Each read of the screen
 * follows layout, once after start and again after a tap, so the printed rows, the now-playing
 * text and the screenshot all come from the same laid-out views.
 */
package com.mivorio.dev898491.app1027826;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app under Robolectric, its Android host. Opens the manifest's first
 * launcher screen, or the one given as -Dscreen=AudioNNN, taps row -Dtap=N if given, prints the screen's
 * title, rows and now-playing line, and writes a PNG screenshot to target/AudioNNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            ActivityInfo[] activities = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // This is the first activity in the package info, whether or not it is a launcher, and
            // it fails if the app declares none.
            screen = activities[0].name;
        }
        // A name with no dot is taken relative to the package, so AudioNNN becomes
        // <package>.AudioNNN; asSubclass throws if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(screen.contains(".") ? screen
                : app.getPackageName() + "." + screen).asSubclass(Activity.class);
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Host.run();
        View root = activity.getWindow().getDecorView();
        layout(root);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            // N is an adapter position, and findViewHolderForAdapterPosition gives null for a row
            // that was not laid out within the 800-pixel height, so this call then throws.
            recycler.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            // Host.run and a new layout follow the click so the output shows the screen after it.
            Host.run();
            layout(root);
        }
        System.out.println("Screen: " + type.getSimpleName() + ": " + activity.getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // With no adapter, no rows are printed, but an adapter that is not a PlaylistAdapter
        // already fails the cast above.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            System.out.println("  " + i + ". " + adapter.getItem(i).title);
        }
        TextView nowPlaying = activity.findViewById(R.id.track_title);
        System.out.println("Now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));
        // The size comes from the last layout, so the bitmap is always 480 by 800.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Host.idle is called first, then EXACTLY specs fix the root at 480 by 800 whatever its
     * children ask for.
     */
    private static void layout(View root) {
        Host.idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
