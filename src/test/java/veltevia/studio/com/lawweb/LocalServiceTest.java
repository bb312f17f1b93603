/*
 * Each test starts the cloud API from stubs on a free port with version "0", opens MainActivity,
 * waits for its WebView to load, and takes the LocalService object registered there as
 * "localService". Tests then call the bridge directly and check what it did to the WebView, the
 * activity, shared preferences or the content resolver. Asynchronous answers are read back from
 * the last JavaScript the WebView evaluated, through the request helper, which relies on
 * MainActivityTest.idleUntil. The FindingWebView shadow records the WebView's find calls so their
 * arguments can be checked.
 */
package veltevia.studio.com.lawweb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.CloudApi;
import veltevia.studio.com.lawweb.service.LocalService;

// Drives the bridge that MainActivity registers on its WebView, against the stand-in cloud API
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalServiceTest.FindingWebView.class)
public class LocalServiceTest {
    private HttpServer server;
    private MainActivity activity;
    private WebView webView;
    /**
     * Taken from the WebView's shadow rather than built here, so tests use the same instance the
     * page would call.
     */
    private LocalService bridge;

    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        private String found;
        /**
         * Boxed so that null means findNext was never called.
         */
        private Boolean forward;

        @Implementation
        protected void findAllAsync(String find) {
            this.found = find;
        }

        @Implementation
        protected void findNext(boolean forward) {
            this.forward = forward;
        }
    }

    @Before
    public void open() throws Exception {
        // Port 0 leaves the port open to choice, and point reads the real one from the server
        // address; version "0" makes the app load the home URL rather than a bundle.
        server = CloudApi.start(0, Paths.get("stubs/h5"), "0");
        MainActivityTest.point(server);
        activity = MainActivityTest.open();
        // Waits until the WebView has loaded a URL, so the activity's start-up has run before the
        // bridge is taken.
        MainActivityTest.loaded(activity);
        webView = activity.findViewById(R.id.webview);
        bridge = (LocalService) shadowOf(webView).getJavascriptInterface("localService");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // Calls request() and waits for the page's callback; gives what the callback got
    private JSONObject request(String url, String data, String method, String callBack) throws Exception {
        // The answer arrives as javascript:callBack('json'); with callBack "onPost" the prefix is
        // javascript:onPost(' and the JSON lies between it and the closing ').
        bridge.request(url, data, method, callBack);
        String prefix = "javascript:" + callBack + "('";
        MainActivityTest.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix));
        String script = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
        // Drops the prefix and the two closing characters ' and ) before parsing.
        return JSON.parseObject(script.substring(prefix.length(), script.length() - 2));
    }

    @Test
    public void requestPostsAndGetsThroughTheApi() throws Exception {
        // The data comes back Base64-encoded as method, space, path, newline and body; the
        // lower-case "post" still arrives as POST.
        JSONObject post = request("/law/search", "{\"word\":\"合同\"}", "post", "onPost");
        assertTrue(post.getBooleanValue("success"));
        assertEquals("POST /law/search\n{\"word\":\"合同\"}", new String(Base64.decodeBase64(post.getString("data")), UTF_8));
        JSONObject get = request("/law/7", "", "GET", "onGet");
        assertEquals("GET /law/7\n", new String(Base64.decodeBase64(get.getString("data")), UTF_8));
        // A null body is sent like an empty one.
        JSONObject noData = request("/law/8", null, "GET", "onNoData");
        assertEquals("GET /law/8\n", new String(Base64.decodeBase64(noData.getString("data")), UTF_8));
    }

    @Test
    public void requestToUnreachableServerFails() throws Exception {
        // With the server stopped before the call, the callback still runs, with success false and
        // a message naming the host.
        server.stop(0);
        JSONObject answer = request("/law/7", "", "GET", "onFail");
        assertFalse(answer.getBooleanValue("success"));
        assertTrue(answer.getString("message").contains("127.0.0.1"));
    }

    @Test
    public void finishEndsTheActivity() {
        bridge.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hideProgressBarHidesIt() {
        bridge.hideProgressBar();
        // Idling the main looper lets any work the bridge queued there run before the visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void storageKeepsValues() {
        bridge.setStorageSync("token", "abc");
        assertEquals("abc", bridge.getStorageSync("token"));
        // Values land in the "storage" shared preferences, and a missing key reads as an empty
        // string rather than null.
        assertEquals("abc", activity.getSharedPreferences("storage", Context.MODE_PRIVATE).getString("token", null));
        assertEquals("", bridge.getStorageSync("unknown"));
    }

    @Test
    public void findReachesTheWebView() {
        bridge.findAllAsync("合同");
        bridge.findNext(false);
        FindingWebView shadow = Shadow.extract(webView);
        assertEquals("合同", shadow.found);
        // findNext(false) leaves forward as false, not null, proving the call got through.
        assertEquals(false, shadow.forward);
    }

    @Test
    public void navigateToWeiXinOpensTheMiniProgram() throws Exception {
        // A stand-in WeChat app: the package with the signature that the SDK checks, and its provider's answer
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // get(null) on this private field works because it is static.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // One-slot array so the anonymous cursor can hand the query arguments back from inside its
        // method.
        String[][] sent = new String[1][];
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"), new BaseCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                sent[0] = selectionArgs;
            }

            @Override
            public void close() {
            }
        });
        bridge.navigateToWeiXin("pages/law?id=7", 2);
        List<String> expected = Arrays.asList("YOUR_WECHAT_APP_ID", "YOUR_MINI_PROGRAM_ID", "pages/law?id=7", "2");
        // Only the first four selection arguments are compared: the two configured IDs, the path,
        // and the type 2 as a string.
        assertEquals(expected, Arrays.asList(sent[0]).subList(0, 4));
    }

    @Test
    public void backGoesBackInHistoryOrFinishes() {
        // With canGoBack true, back calls goBack once and keeps the activity; with false, it
        // finishes.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
