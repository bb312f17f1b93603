/*
 * JavaScript bridge that the WebView page calls as "localService". It lets the page proxy HTTP
 * calls to the cloud API, close the activity, hide the progress bar, search page text, launch a
 * WeChat mini program and keep string pairs in the "storage" preferences. request runs its HTTP
 * call on a new thread and answers asynchronously by invoking the page function named in callBack
 * with a JSON string. The other methods act directly on the activity and WebView given to the
 * constructor.
 */
package veltevia.studio.com.lawweb.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;

import veltevia.studio.com.lawweb.MainActivity;
import veltevia.studio.com.lawweb.helper.JsonHelper;

public class LocalService {
    /**
     * Must be a MainActivity for hideProgressBar, which casts it.
     */
    private Activity activity;
    private WebView webView;

    // The cloud API's base address; the system property lawweb.api points a run or test at another server
    public static String getApiUrl() {
        return System.getProperty("lawweb.api", "https://cloud-api.example");
    }

    public LocalService(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void request(final String url, final String data, final String method, final String callBack) {
        JSONObject param = new JSONObject();
        param.put("url", url);
        param.put("data", data);
        param.put("method", method);

        Thread thread = new Thread(new LocalThread(JsonHelper.serialize(param), callBack, null) {
            @Override
            public void run() {
                JSONObject param = JsonHelper.deserialize(this.getParam());
                String url = param.getString("url");
                String data = param.getString("data");
                String method = param.getString("method");

                JSONObject json = new JSONObject();
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody requestBody = RequestBody.create(mediaType, data == null ? "" : data);
                    String requestUrl = getApiUrl() + url;
                    Request request;
                    // Compared case-insensitively; anything but POST becomes a GET without a body.
                    // A null method throws here and is reported through the callback as a failure.
                    if ("POST".equals(method.toUpperCase())) {
                        request = new Request.Builder().url(requestUrl)
                                .post(requestBody)
                                .build();
                    } else {
                        request = new Request.Builder().url(requestUrl)
                                .get()
                                .build();
                    }
                    Response response = client.newCall(request).execute();
                    // The response body is passed to the page Base64-encoded
                    String base64Data = new String(Base64.encodeBase64(response.body().bytes()));
                    json.put("success", true);
                    json.put("data", base64Data);
                    json.put("message", "success");
                } catch (Exception ex) {
                    json.put("success", false);
                    json.put("data", null);
                    json.put("message", ex.getMessage());
                }

                // The result is stored on this LocalThread and handed to the UI-thread runnable
                // through its constructor.
                this.setResult(JsonHelper.serialize(json));

                LocalService.this.activity.runOnUiThread(new LocalThread(null, this.getCallBack(), this.getResult()) {
                    @Override
                    public void run() {
                        // Escape the result so it stays a single-quoted JavaScript string literal
                        String escapedResult = this.getResult().replace("\\", "\\\\").replace("'", "\\'");
                        // evaluateJavascript must be called on the UI thread, hence the
                        // runOnUiThread; the value the script returns is ignored.
                        LocalService.this.webView.evaluateJavascript("javascript:" + this.getCallBack() + "('" + escapedResult + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void finish() {
        this.activity.finish();
    }

    @JavascriptInterface
    public void hideProgressBar() {
        ((MainActivity)this.activity).hideProgressBar();
    }

    @JavascriptInterface
    public void findAllAsync(String find) {
        // Highlights every match asynchronously; findNext then moves between them forward or
        // backward.
        this.webView.findAllAsync(find);
    }

    @JavascriptInterface
    public void findNext(boolean forward) {
        this.webView.findNext(forward);
    }

    @JavascriptInterface
    public void navigateToWeiXin(String path, int type) {
        String appId = "YOUR_WECHAT_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(this.activity, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        req.path = path;
        // The page's type value is passed straight through as the mini program type.
        req.miniprogramType = type;
        api.sendReq(req);
    }

    @JavascriptInterface
    public void setStorageSync(String key, String value) {
        SharedPreferences.Editor editor = this.activity.getSharedPreferences("storage", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes in the background; a getStorageSync right after still sees the new value in
        // memory.
        editor.apply();
    }

    @JavascriptInterface
    public String getStorageSync(String key) {
        // A missing key returns "", so the page cannot tell an unset key from an empty value.
        return this.activity.getSharedPreferences("storage", Context.MODE_PRIVATE).getString(key, "");
    }
}
