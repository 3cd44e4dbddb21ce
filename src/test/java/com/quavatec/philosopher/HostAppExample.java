/*
 * Runs one AdView inside a Robolectric Activity against an ad server whose base URL comes from the
 * "server" system property, defaulting to local port 8080. After the pending work is drained, it
 * prints the visible card and clicks that card's button. It drains again, then prints the activity
 * started by the click, or that none was. Nothing is asserted; the output is for reading.
 */
package com.quavatec.philosopher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The library's example: a host app's Activity holding an AdView, under Robolectric, against a running ad server
 * (the stand-in: java stubs/AdServer.java). Run: mvn -B -q test -Dtest=HostAppExample [-Dserver=http://127.0.0.1:8080/1.0/]
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * Receives AsyncTask work once overrideExecutor installs it, which happens before the AdView
     * exists.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Test
    public void showAndClickAnAd() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Activity activity = Robolectric.setupActivity(Activity.class);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("_philosopher_server", System.getProperty("server", "http://127.0.0.1:8080/1.0/")).commit();
        AdView view = new AdView(activity);
        activity.setContentView(view);
        settle();
        // The app card is checked first; when neither card is visible nothing is clicked.
        if (view.app_layout.getVisibility() == View.VISIBLE) {
            Bitmap image = ((BitmapDrawable) view.imageView.getDrawable()).getBitmap();
            System.out.println("app card: title '" + view.txtAppTitle.getText() + "', details '" + view.txtAppDetails.getText()
                    + "', button '" + view.btnAppAction.getText() + "', image drawn " + image.getWidth() + "x" + image.getHeight());
            view.btnAppAction.performClick();
        } else if (view.basic_layout.getVisibility() == View.VISIBLE) {
            System.out.println("basic card: title '" + view.txtTitle.getText() + "', button '" + view.btnAction.getText() + "'");
            view.btnAction.performClick();
        } else {
            System.out.println("no ad shown");
        }
        // The click may queue the report request; draining runs it before the started intent is
        // read.
        settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("after the click, started: " + (started == null ? "nothing" : started.getAction() + " " + started.getDataString()));
    }

    /**
     * Repeats until a pass runs no queued task, since main-thread callbacks and background tasks
     * can queue each other.
     */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }
}
