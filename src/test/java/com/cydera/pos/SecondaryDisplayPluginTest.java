/*
 * Tests the SecondaryDisplay plugin through MainActivity's bridge while Robolectric's
 * ShadowDisplayManager adds and removes a second display. It checks the status reply, that
 * openCustomerDisplay shows a Presentation whose WebView loads the URL, that a second open
 * replaces the first, that close stays in force when a display comes back, and that display
 * changes send displayChanged events and reopen an open presentation.
 */
package com.cydera.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class SecondaryDisplayPluginTest {
    private static final String URL = "https://pos.example/customer";

    private final WebApp app = new WebApp();

    @Test
    public void getStatusThroughTheBridgeOfMainActivity() throws Exception {
        JSONObject reply = app.call("SecondaryDisplay", "getStatus", "{}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("available"));
        assertFalse(reply.getJSONObject("data").getBoolean("active"));

        // addDisplay takes a resource qualifier string and returns the new display's ID, which the
        // status must report.
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        JSONObject status = app.call("SecondaryDisplay", "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("available"));
        assertEquals(displayId, status.getInt("displayId"));
        assertTrue(status.getString("name").length() > 0);
    }

    @Test
    public void openCustomerDisplayShowsTheUrlOnTheSecondDisplay() throws Exception {
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        JSONObject reply = app.call("SecondaryDisplay", "openCustomerDisplay", "{\"url\":\"" + URL + "\"}");
        assertTrue(reply.getJSONObject("data").getBoolean("active"));
        Presentation presentation = showingPresentation();
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        WebView webView = webView(presentation);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        // Opening again dismisses the shown presentation and shows a new one with the new URL.
        String next = URL + "/next";
        app.call("SecondaryDisplay", "openCustomerDisplay", "{\"url\":\"" + next + "\"}");
        assertFalse(presentation.isShowing());
        assertEquals(next, shadowOf(webView(showingPresentation())).getLastLoadedUrl());
    }

    @Test
    public void openCustomerDisplayRejectsAMissingUrlAndShowsNothingWithoutASecondDisplay() throws Exception {
        // A missing url and an empty url are refused with the same message.
        for (String options : new String[] { "{}", "{\"url\":\"\"}" }) {
            JSONObject reply = app.call("SecondaryDisplay", "openCustomerDisplay", options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Missing 'url'", reply.getJSONObject("error").getString("message"));
        }
        // With no second display a valid URL still gets a data reply, but it reports inactive and
        // no dialog is shown.
        JSONObject status = app.call("SecondaryDisplay", "openCustomerDisplay", "{\"url\":\"" + URL + "\"}").getJSONObject("data");
        assertFalse(status.getBoolean("available"));
        assertFalse(status.getBoolean("active"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void closeCustomerDisplayDismissesItForGood() throws Exception {
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        app.call("SecondaryDisplay", "openCustomerDisplay", "{\"url\":\"" + URL + "\"}");
        Presentation presentation = showingPresentation();
        assertTrue(app.call("SecondaryDisplay", "closeCustomerDisplay", "{}").getBoolean("success"));
        assertFalse(presentation.isShowing());
        assertFalse(app.call("SecondaryDisplay", "getStatus", "{}").getJSONObject("data").getBoolean("active"));

        // After close, a display that leaves and comes back must not bring the presentation back:
        // only the one dialog has been shown.
        ShadowDisplayManager.removeDisplay(displayId);
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        WebApp.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(presentation.isShowing());
    }

    @Test
    public void displayChangedEventsFollowTheSecondDisplay() throws Exception {
        // Registers a listener under callback ID "listener"; events reach the page with that ID,
        // so lastReply reads them.
        app.post("listener", "SecondaryDisplay", "addListener", "{\"eventName\":\"displayChanged\"}");
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        WebApp.idle();
        JSONObject event = app.lastReply();
        assertEquals("listener", event.getString("callbackId"));
        assertTrue(event.getJSONObject("data").getBoolean("available"));

        app.call("SecondaryDisplay", "openCustomerDisplay", "{\"url\":\"" + URL + "\"}");
        Presentation first = showingPresentation();
        // Removing the display dismisses the open presentation and sends an event with available
        // false.
        ShadowDisplayManager.removeDisplay(displayId);
        WebApp.idle();
        assertFalse(first.isShowing());
        event = app.lastReply();
        assertEquals("listener", event.getString("callbackId"));
        assertFalse(event.getJSONObject("data").getBoolean("available"));

        // A new display after removal, with no close in between, is expected to reopen the
        // presentation there with the last URL.
        int again = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        WebApp.idle();
        Presentation reopened = showingPresentation();
        assertEquals(again, reopened.getDisplay().getDisplayId());
        assertEquals(URL, shadowOf(webView(reopened)).getLastLoadedUrl());
    }

    /**
     * setContentView puts the WebView as the first child of android.R.id.content.
     */
    private static WebView webView(Presentation presentation) {
        return (WebView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Takes the last dialog ShadowDialog recorded and requires that it is still showing.
     */
    private static Presentation showingPresentation() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog latest = dialogs.get(dialogs.size() - 1);
        assertTrue(latest.isShowing());
        return (Presentation) latest;
    }
}
