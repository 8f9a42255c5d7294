/*
 * Runs the app as a person would and prints what the screen shows, as a driver for trying it by
 * hand rather than for assertions. After launch and after each step it waits for the artwork to
 * load and then prints the track rows. It also prints the text of any open dialog and any toast
 * not shown before, then draws the screen to a PNG with a showing dialog dimmed and centred on
 * top. Steps arrive as a comma-separated property, each a verb and for taps a 1-based row number,
 * and unknown verbs are skipped without output.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a person would: `mvn -q test -Dtest=StartApp`, optionally with
 * -Dsteps="tap 4,long-press 1,relaunch" (rows count from 1). Prints the screen after the start
 * and after each step, and writes the last one to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Remembers the toast already printed, so a toast still on screen after later steps is not
     * printed again.
     */
    private Toast shownToast;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(AudioCacheService.class);
        ActivityController<? extends Activity> controller = host.launch();
        show(controller.get(), host);

        // With no property, the split yields one empty step whose verb matches nothing, so only
        // the start screen is printed.
        for (String step : System.getProperty("steps", "").split(",")) {
            // Dismisses the dialog left by the previous step, so the next action reaches the
            // activity and that dialog no longer counts as showing.
            Dialog open = ShadowDialog.getLatestDialog();
            if (open != null) {
                open.dismiss();
            }
            String[] words = step.trim().split("\\s+");
            if (words[0].equals("relaunch")) {
                // The old activity is taken through pause, stop and destroy before a new one is
                // launched from the same host.
                controller.pause().stop().destroy();
                controller = host.launch();
            } else if (words[0].equals("tap")) {
                row(controller.get(), words[1]).performClick();
            } else if (words[0].equals("long-press")) {
                row(controller.get(), words[1]).performLongClick();
            } else {
                continue;
            }
            System.out.println("> " + step.trim());
            show(controller.get(), host);
        }
    }

    private static View row(Activity activity, String number) {
        // Row N is child N−1 of the list; the children are only the rows laid out, so a number
        // past them gives null.
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(Integer.parseInt(number) - 1);
    }

    private void show(Activity activity, AppHost host) throws Exception {
        ImageView artwork = activity.findViewById(R.id.artwork);
        // Waits until the artwork drawable has arrived, then runs the remaining work so the screen
        // is settled before printing.
        host.runUntil(() -> artwork.getDrawable() != null);
        host.run();

        RecyclerView list = activity.findViewById(R.id.tracks);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Compares by identity, so a new toast with the same text is still printed.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it matches what the activity window
        // draws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // Centres the dialog window on the screen: a 1080-wide screen and an 800-wide window
            // shift it right by 140.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth-first, printing only visible TextViews that have text.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
