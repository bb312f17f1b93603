/*
 * Checks how MainActivity starts up against the cloud API from stubs, which is given a page
 * version and serves the H5 files. With version "0" the app loads the home URL on the API; with
 * version "2" it downloads a bundle to temp/app.7z, unpacks it under files/h5, loads it from there
 * and stores the version, so a later launch skips the download. The static helpers point, open,
 * idleUntil and loaded are shared with LocalServiceTest; point runs before open, and loaded waits
 * for the WebView's first URL.
 */
package veltevia.studio.com.lawweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudApi;
import veltevia.studio.com.lawweb.service.LocalService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives bundleWithoutIndexFallsBackToHomeUrl a fresh folder to serve as the H5 source.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stop() {
        // Null when the test started no server, as in launchShowsLayoutWithoutActionBar.
        if (server != null) {
            server.stop(0);
        }
    }

    // Starts the stand-in cloud API (stubs/CloudApi.java) and points the app at it
    private String serve(int port, String version, Path h5) throws Exception {
        server = CloudApi.start(port, h5, version);
        return point(server);
    }

    // Points the app at a running stand-in cloud API; gives its address
    static String point(HttpServer server) {
        String api = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before open builds the activity, as every caller here does.
        System.setProperty("lawweb.api", api);
        return api;
    }

    static MainActivity open() {
        // setup runs the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Lets the app's threads run and the main looper take their work until done, for 10 s at most
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // On timeout it returns without failing, so callers assert on the state afterwards; each
        // round sleeps 50 ms, then drains the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String loaded(MainActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webview);
        // Returns null if no URL loads within the wait, which the callers' assertEquals then
        // reports.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchShowsLayoutWithoutActionBar() {
        MainActivity activity = open();
        assertNotNull(activity.findViewById(R.id.webview));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void versionZeroLoadsHomeUrlWithBridge() throws Exception {
        String api = serve(0, "0", Paths.get("stubs/h5"));
        MainActivity activity = open();
        assertEquals(api + "/h5/index.html", loaded(activity));
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Universal access from file URLs stays off even with JavaScript on.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(shadowOf(webView).getWebChromeClient());
        assertTrue(shadowOf(webView).getJavascriptInterface("localService") instanceof LocalService);
    }

    @Test
    public void otherVersionInstallsBundleOnce() throws Exception {
        serve(0, "2", Paths.get("stubs/h5"));
        MainActivity activity = open();
        File index = new File(activity.getFilesDir(), "h5/index.html");
        assertEquals("file://" + index.getAbsolutePath(), loaded(activity));
        // Files.mismatch gives -1 only when the unpacked index.html equals the served one byte for
        // byte.
        assertEquals(-1, Files.mismatch(index.toPath(), Paths.get("stubs/h5/index.html")));
        assertEquals("2", activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("h5version", null));
        // Deleting the downloaded archive and opening again shows that the stored version "2"
        // makes the next launch load the unpacked page without downloading anew.
        File download = new File(activity.getFilesDir(), "temp/app.7z");
        assertTrue(download.delete());
        assertEquals("file://" + index.getAbsolutePath(), loaded(open()));
        assertFalse(download.exists());
    }

    @Test
    public void bundleWithoutIndexFallsBackToHomeUrl() throws Exception {
        // The served bundle holds main.html but no index.html, so the app keeps the home URL.
        Files.writeString(folder.newFile("main.html").toPath(), "<p>main</p>");
        String api = serve(0, "3", folder.getRoot().toPath());
        assertEquals(api + "/h5/index.html", loaded(open()));
    }

    @Test
    public void networkFailureShowsToastAndRetries() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening,
        // so the first load fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("lawweb.api", "http://127.0.0.1:" + port);
        MainActivity activity = open();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络异常,请稍后重试", ShadowToast.getTextOfLatestToast());
        // Starting the server on that same port later lets the already open activity reach it and
        // load, showing that it retried.
        String api = serve(port, "0", Paths.get("stubs/h5"));
        assertEquals(api + "/h5/index.html", loaded(activity));
    }
}
