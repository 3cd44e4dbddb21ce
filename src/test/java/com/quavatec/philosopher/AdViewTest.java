/*
 * Tests AdView under Robolectric against a local HTTP server on a free loopback port. Before each
 * AdView is built, the server's address is written into the default shared preferences under
 * "_philosopher_server". The server records each request URI in requests and answers with a
 * generated PNG, the answer field for getad.php, or a plain code-200 JSON, unless status is set to
 * a non-200 code. Background tasks go to a paused executor, so tests call show() or settle() to
 * drain the main looper and executor. They then check card visibility, texts, the request log and
 * files in the cache directory.
 */
package com.quavatec.philosopher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /**
     * AsyncTask work is queued here instead of running at once, so nothing moves between
     * assertions until settle() runs it.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Request URIs in arrival order; tests index into it, so entry 0 is the ad query and entry 1
     * the image.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Body sent for getad.php requests only; a test must set it before show() whenever the ad
     * query reaches the server.
     */
    private String answer;
    /**
     * Any value but 200 makes the handler answer every path with that status and no body.
     */
    private int status = 200;
    private HttpServer server;
    private Activity activity;
    private File cache;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system pick a free port; the real one is read back through getAddress()
        // wherever a URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            // The .png check comes first, so image paths get the PNG; paths other than getad.php,
            // such as clicked.php, get {"code":200}.
            byte[] body = uri.endsWith(".png") ? png() : uri.contains("getad.php") ? answer.getBytes() : "{\"code\":200}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.setupActivity(Activity.class);
        // Where the tests expect AdView to keep its cached answer (".json") and images (package
        // name plus ".tmp").
        cache = new File(activity.getCacheDir(), "philosopher");
        // commit() writes synchronously, so the AdView built next reads this base URL; the
        // expected request paths repeat its "/1.0/".
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("_philosopher_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/1.0/").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsNoCardWhenTheServerDoesNotAnswer() {
        // With the server stopped the ad query fails, so both cards must stay hidden while every
        // child view still exists.
        server.stop(0);
        AdView view = show();
        for (View child : new View[] {view.txtTitle, view.txtAppTitle, view.txtAppDetails, view.btnAction, view.imageView}) {
            assertNotNull(child);
        }
        assertEquals(View.GONE, view.basic_layout.getVisibility());
        assertEquals(View.GONE, view.app_layout.getVisibility());
    }

    @Test
    public void showsAnAppAdWithItsImageAndCachesIt() throws IOException {
        answer = ad(2, "com.example.game");
        AdView view = show();
        assertEquals(View.GONE, view.basic_layout.getVisibility());
        assertEquals(View.VISIBLE, view.app_layout.getVisibility());
        assertEquals("Game", view.txtAppTitle.getText().toString());
        assertEquals("Fun", view.txtAppDetails.getText().toString());
        assertEquals("Play", view.btnAppAction.getText().toString());
        // Index 1 because index 0 is the getad.php query; ad() points the image at /img.png on
        // this server.
        assertEquals("/img.png", requests.get(1));
        assertTrue(new File(cache, "com.example.game.tmp").exists());
        // png() is 3 pixels wide, so width 3 shows the downloaded image is the one drawn.
        assertEquals(3, imageWidth(view));
        assertEquals(answer, new String(Files.readAllBytes(new File(cache, ".json").toPath())));
        assertEquals("u1", PreferenceManager.getDefaultSharedPreferences(activity).getString("_philosopher_id", ""));

        // a cached ad older than ten minutes is fetched anew, with the saved uid
        new File(cache, ".json").setLastModified(0);
        show();
        // Three requests: first query, its image, and this second query, so the image is not
        // fetched again.
        assertEquals(3, requests.size());
        // The uid "u1" from the first answer, saved under "_philosopher_id", now travels in the
        // query.
        assertEquals("/1.0/getad.php?os=android&origin_name=" + activity.getPackageName() + "&uid=u1", requests.get(2));
    }

    @Test
    public void showsOnlyWhatTheAnswerAllows() throws IOException {
        // Type 1 fills the basic card's title and button and leaves the app card hidden.
        answer = ad(1, "p");
        AdView view = show();
        assertEquals(View.VISIBLE, view.basic_layout.getVisibility());
        assertEquals(View.GONE, view.app_layout.getVisibility());
        assertEquals("Game", view.txtTitle.getText().toString());
        assertEquals("Play", view.btnAction.getText().toString());
        assertEquals(answer, new String(Files.readAllBytes(new File(cache, ".json").toPath())));

        // Removing the cached answer forces a new getad.php query; a young cache would otherwise
        // be reused.
        new File(cache, ".json").delete();
        // A package name with ".." parts: no image request may happen, and the drawn width 48
        // differs from the 3-pixel PNG.
        answer = ad(2, "../../escape");
        assertEquals(48, imageWidth(show()));
        assertFalse(requests.contains("/img.png"));

        new File(cache, ".json").delete();
        // A code other than 200 inside the body hides both cards.
        answer = "{\"code\":404}";
        view = show();
        assertEquals(View.GONE, view.basic_layout.getVisibility());
        assertEquals(View.GONE, view.app_layout.getVisibility());

        // an error status with no body shows nothing
        status = 500;
        view = show();
        assertEquals(View.GONE, view.basic_layout.getVisibility());
        assertEquals(View.GONE, view.app_layout.getVisibility());
    }

    @Test
    public void reusesAYoungCachedAdAndItsImage() throws IOException {
        // Fills the cache as AdView leaves it, one minute old, under the ten-minute limit.
        cache.mkdirs();
        File data = new File(cache, ".json");
        Files.write(data.toPath(), ad(2, "p").getBytes());
        data.setLastModified(System.currentTimeMillis() - 60000);
        Files.write(new File(cache, "p.tmp").toPath(), png());
        AdView view = show();
        // No request at all: answer and image both come from disk.
        assertTrue(requests.isEmpty());
        assertEquals("Game", view.txtAppTitle.getText().toString());
        assertEquals(3, imageWidth(view));
    }

    @Test
    public void clickReportsTheAdAndOpensIt() {
        answer = ad(2, "p");
        AdView view = show();
        view.btnAppAction.performClick();
        settle();
        // The click report is the last request once settle() has run it, carrying uid, origin,
        // package name and type.
        assertEquals("/1.0/clicked.php?os=android&uid=u1&origin_name=" + activity.getPackageName() + "&package_name=p&type=2", requests.get(requests.size() - 1));
        // Type 2 opens the store link for the package name.
        assertEquals("market://details?id=p", shadowOf(activity).getNextStartedActivity().getDataString());

        new File(cache, ".json").delete();
        // Types 3 and 1 open the ad's url instead.
        answer = ad(3, "p");
        show().btnAppAction.performClick();
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        new File(cache, ".json").delete();
        answer = ad(1, "p");
        show().btnAction.performClick();
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        // where no app takes the market link, the store's web page opens
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=p"));
        // Registers a handler for the store web page only; checkActivities(true) makes starting
        // the unresolved market link fail.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        // The click report now gets a 500, and the web page must still open.
        status = 500;
        view.btnAppAction.performClick();
        settle();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Answer JSON with fixed name "Game", summary "Fun", action "Play", uid "u1" and an image on
     * this server; only type and package vary.
     */
    private String ad(int type, String packageName) {
        return "{\"code\":200,\"type\":" + type + ",\"name\":\"Game\",\"summary\":\"Fun\",\"image\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/img.png\",\"url\":\"https://example.com/\",\"action_name\":\"Play\",\"package_name\":\""
                + packageName + "\",\"uid\":\"u1\"}";
    }

    /**
     * Builds the view and drains pending work, so the returned view is in its final state.
     */
    private AdView show() {
        AdView view = new AdView(activity);
        settle();
        return view;
    }

    /**
     * Idling the main looper can queue background tasks, and running them can post main-thread
     * callbacks, so the loop repeats until the executor runs nothing.
     */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /**
     * Casts to BitmapDrawable, so it throws if the image view holds another drawable.
     */
    private static int imageWidth(AdView view) {
        return ((BitmapDrawable) view.imageView.getDrawable()).getBitmap().getWidth();
    }

    /**
     * A 3x2 RGB image encoded in memory; its width 3 is what the image checks compare against.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
