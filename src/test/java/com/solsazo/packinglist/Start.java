/*
 * Finds the launcher activity through the package manager's launch intent and starts it under
 * Robolectric. It draws the window into a 480×800 bitmap and saves that as a PNG. It then prints
 * the action bar title and the visible texts of each row of the main list, and expects exactly
 * four rows.
 */
package com.solsazo.packinglist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: the Application named in the manifest
 * first, then the activity the manifest names as launcher, on a fresh data folder. It saves a
 * screenshot to target/start.png and prints the action bar title and the rows shown.
 * Run alone with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so the test follows
        // whatever activity the manifest names rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the create, start, resume and visible steps, so the list adapter is filled
        // before it is read below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View decor = activity.getWindow().getDecorView();
        // A Robolectric window is never laid out by a screen, so measure and layout with exact
        // sizes are needed first; without them the decor view would draw at zero size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // Creates target when it is missing, so the stream below can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ListView listView = (ListView) activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a fresh row view; the rows are read from
            // the adapter because the ListView itself may not have created child views.
            collectTexts(listView.getAdapter().getView(i, null, listView), row);
            // trim drops only whitespace, so texts "Tent" and "Pegs" give "Tent | Pegs |", keeping
            // the last bar.
            rows.add(row.toString().trim());
            System.out.println("Row " + (i + 1) + ": " + rows.get(i));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertEquals(4, rows.size());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree, so texts under a GONE or
        // INVISIBLE parent never appear.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews are skipped so that blank labels do not add extra " | " separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
