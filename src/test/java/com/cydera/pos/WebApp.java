package com.cydera.pos;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;

/** Drives MainActivity's bridge as the web page does: posts calls and reads what comes back. */
final class WebApp {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /**
     * setup() runs the activity through resume, so the bridge and its plugins exist.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private int callbackId = 0;

    WebApp() {
        idle();
    }

    /** Posts a call and returns the bridge's answer to it (success, data, error). */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        // Ids are unique per WebApp, so an earlier reply left in the WebView is never taken for
        // this one.
        String id = String.valueOf(++callbackId);
        post(id, pluginId, methodName, options);
        // Up to ten rounds, since a reply can need several hops between the bridge thread and the
        // main looper.
        for (int i = 0; i < 10; i++) {
            JSONObject reply = lastReply();
            if (reply != null && id.equals(reply.getString("callbackId"))) {
                return reply;
            }
            settle();
        }
        throw new AssertionError("No reply to " + pluginId + "." + methodName);
    }

    /** Posts a call and waits until the bridge's thread has run it. */
    void post(String id, String pluginId, String methodName, String options) throws InterruptedException {
        MessageHandler handler = (MessageHandler) webView().getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        settle();
    }

    /** Lets the bridge's thread run what it holds, then the main looper. */
    private void settle() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The bridge runs its tasks in order, so once this one runs, the posted call has run.
        // await ignores a timeout after 5 s.
        activity.getBridge().execute(latch::countDown);
        latch.await(5, SECONDS);
        idle();
    }

    JSONObject lastReply() throws Exception {
        // Only the last evaluated script is seen. A later event or reply overwrites an earlier
        // one.
        String js = webView().getLastEvaluatedJavascript();
        if (js == null || !js.startsWith(FROM_NATIVE)) {
            return null;
        }
        // Strips the prefix and the closing parenthesis: fromNative({...}) becomes {...}.
        return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
