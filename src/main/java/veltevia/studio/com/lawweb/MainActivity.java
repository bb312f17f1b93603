/*
 * Hosts a WebView whose start page is chosen from a config fetched from the cloud API. onCreate
 * hides the action bar, sets the layout and calls initWebView, which posts {"action":"config"} to
 * /openapi on a background thread. A version of "0" loads homeUrl; any other version downloads and
 * unpacks a compressed H5 bundle into files/h5, recording the installed version in the "data"
 * preferences so the same version is not fetched twice. The WebView is then set up on the UI
 * thread and exposed to page scripts as "localService"; on any failure a toast is shown and the
 * whole load is retried after three seconds while the activity lives.
 */
package veltevia.studio.com.lawweb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import veltevia.studio.com.lawweb.helper.CompressHelper;
import veltevia.studio.com.lawweb.helper.JsonHelper;
import veltevia.studio.com.lawweb.service.LocalService;
import veltevia.studio.com.lawweb.service.LocalThread;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned only inside initWebView's UI-thread callback, so it stays null until a config
     * request succeeds; onBackPressed checks for that.
     */
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initActivity();
    }

    private void initWebView() {
        this.progressBar = this.findViewById(R.id.progress_bar);
        // The spinner stays visible until the page calls hideProgressBar through the bridge.
        this.progressBar.setVisibility(View.VISIBLE);
        // Network and file work cannot run on the main thread, so the config fetch, download and
        // unpack all happen here and only view work is posted back.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("action", "config");
                    RequestBody requestBody = RequestBody.create(mediaType, JsonHelper.serialize(param));
                    Request request = new Request.Builder()
                            .url(LocalService.getApiUrl() + "/openapi")
                            .post(requestBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseData = response.body().string();
                    JSONObject config = JsonHelper.deserialize(responseData);
                    String homeUrl = config.getString("homeUrl");
                    final String version = config.getString("version");
                    String fileUrl = config.getString("fileUrl");

                    // Version "0" means the remote home page; otherwise prefer the downloaded H5 bundle
                    final String url;
                    if ("0".equals(version)) {
                        url = homeUrl;
                    } else {
                        // The boolean result is not used; the index.html existence check below
                        // decides, so whatever bundle is on disk is loaded if index.html exists,
                        // otherwise homeUrl.
                        downloadFile(version, fileUrl);
                        String appDirecory = MainActivity.this.getFilesDir().getAbsolutePath();
                        File h5Html = new File(appDirecory + "/h5/index.html");
                        if (h5Html.exists()) {
                            url = "file://" + h5Html.getAbsolutePath();
                        } else {
                            url = homeUrl;
                        }
                    }

                    // The chosen URL travels in the LocalThread's param and is read back with
                    // getParam() inside run.
                    MainActivity.this.runOnUiThread(new LocalThread(url, null, null) {
                        @Override
                        public void run() {
                            webView = MainActivity.this.findViewById(R.id.webview);
                            webView.setWebChromeClient(new WebChromeClient());
                            webView.loadUrl(this.getParam());
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setAllowUniversalAccessFromFileURLs(false);
                            webSettings.setJavaScriptEnabled(true);
                            // Page scripts reach the bridge under the global name "localService",
                            // e.g. localService.request(...).
                            webView.addJavascriptInterface(new LocalService(MainActivity.this, webView), "localService");
                        }
                    });
                } catch (Exception ex) {
                    // Any failure ends here: network error, JSON parse error, or an exception
                    // thrown while unpacking.
                    MainActivity.this.runOnUiThread(new LocalThread("", null, null) {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Retry after a short delay
                    try {
                        // Sleeps on the worker thread, so the UI keeps responding during the wait.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MainActivity.this.runOnUiThread(new LocalThread("", null, null) {
                        @Override
                        public void run() {
                            // Each retry starts a fresh worker via initWebView, so attempts repeat
                            // about every three seconds until one succeeds or the activity is
                            // destroyed.
                            if (!MainActivity.this.isDestroyed()) {
                                MainActivity.this.initWebView();
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed() {
        // Steps back through WebView history when possible; otherwise closes the activity,
        // including when the WebView was never created.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    MainActivity.this.finish();
                }
            }
        });
    }

    private void initActivity() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The layout must be set before initWebView, whose findViewById calls need these views.
        this.setContentView(R.layout.activity_main);
        this.initWebView();
    }

    /**
     * Reached from the JavaScript bridge, which runs off the main thread, so the visibility change
     * is posted to the UI thread.
     */
    public void hideProgressBar() {
        this.runOnUiThread(new LocalThread("", null, null) {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Returns true when the version is already installed or the download and unpack succeed, false
     * on IOException. Example: stored h5version "3" with config version "3" returns at once with
     * no network call; config "4" downloads, replaces files/h5 and stores "4".
     */
    private boolean downloadFile(String version, String fileUrl) {
        boolean success = false;
        try {
            SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
            SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
            // With nothing stored the default is "0", so any non-"0" version triggers a download
            // on first run.
            String oldVersion = pref.getString("h5version", "0");

            // The bundle for this version is already installed
            if (oldVersion.equals(version)) {
                return true;
            }

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(fileUrl).build();
            Response response = client.newCall(request).execute();
            String fileName = "app.7z";
            String appDirecory = this.getFilesDir().getAbsolutePath();
            File tempDirecory = new File(appDirecory + "/temp");
            if (!tempDirecory.exists()) {
                tempDirecory.mkdir();
            }
            // The archive always goes to files/temp/app.7z, overwriting an earlier download.
            File file = new File(tempDirecory + "/" + fileName);
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
            try {
                bufferedSink.writeAll(response.body().source());
            } finally {
                bufferedSink.close();
                response.close();
            }

            File h5Dir = new File(appDirecory + "/h5");
            // The old bundle is removed first so no files from a previous version survive beside
            // the new ones.
            deleteDirectory(h5Dir);
            CompressHelper.unCompress(file, h5Dir);

            // The version is recorded only after unCompress returns without throwing, so an
            // interrupted unpack leads to a fresh download next time.
            editor.putString("h5version", version);
            editor.apply();

            // deleteOnExit only schedules deletion for when the process's JVM exits; nothing is
            // removed now.
            tempDirecory.deleteOnExit();
            success = true;
        } catch (IOException e) {
            String appDirecory = this.getFilesDir().getAbsolutePath();
            File tempDirecory = new File(appDirecory + "/temp");
            if (tempDirecory.exists()) {
                tempDirecory.deleteOnExit();
            }
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file or a missing path, so a file is
     * simply deleted and a missing path is a no-op.
     */
    private static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        directory.delete();
    }
}
