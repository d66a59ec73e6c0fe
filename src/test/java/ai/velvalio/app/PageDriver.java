package ai.velvalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity and plays the page's part: posts plugin calls to Capacitor's bridge as the page's
 * JavaScript does and reads the answers Capacitor sends back to the page.
 */
public class PageDriver {
    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    /**
     * Counts up for each post, so every call gets a fresh callback id that answer() can match.
     */
    private int lastCallbackId;

    public PageDriver() {
        // Capacitor checks the WebView version; Robolectric has no WebView package of its own.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        // Set before setup(), since the bridge reads the WebView package while MainActivity is
        // being created.
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    /** Posts a call, waits until the plugin thread has run it, and returns the call's callback id. */
    public String post(String plugin, String method, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        // Capacitor exposes its MessageHandler to the page under this name, and the page's
        // JavaScript posts through it.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString());
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // Plugin calls run on the bridge's own thread, so a task queued after ours runs only once
        // the call has been handled.
        bridge.execute(pluginThreadDone::countDown);
        // The await result is ignored, so a call that is still stuck shows up as a null answer.
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        return callbackId;
    }

    /** The answer last sent to the page, as {success, data} or {success, error: {message}}, or null if none. */
    public JSONObject answer(String callbackId) throws Exception {
        // Answers reach the page through the main looper, so idle it first to run any pending
        // script.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Only the last script is kept, so an earlier answer is lost once a later one is sent.
        if (js == null || !js.contains("\"callbackId\":\"" + callbackId + "\"")) {
            return null;
        }
        // The answer's JSON is the argument of the script's call, between the first '(' and the
        // last ')'.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    public JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }
}
