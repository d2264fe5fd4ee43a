/*
 * Capacitor plugin that shows a web page on a second screen as a presentation dialog and reports
 * screen changes to JavaScript as displayChanged events. All dialog work runs through a
 * main-looper Handler that load creates, together with displayManager, and the other methods rely
 * on both. The plugin calls and the display listener share the presentation and lastUrl fields.
 * statusObject builds the status object used both for call results and for events.
 */
package com.cydera.pos;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Customer-facing secondary display.
 *
 * <p>Shows a {@link CustomerDisplayPresentation} for a given URL on the
 * secondary {@code Display} and reports display changes to JS.</p>
 *
 * <p>Methods:</p>
 * <ul>
 *   <li>{@code getStatus} - information about connected displays</li>
 *   <li>{@code openCustomerDisplay} - open the presentation on the secondary display</li>
 *   <li>{@code closeCustomerDisplay} - dismiss the presentation</li>
 * </ul>
 */
@CapacitorPlugin(name = "SecondaryDisplay")
public class SecondaryDisplayPlugin extends Plugin {

    private static final String TAG = "SecondaryDisplay";

    private DisplayManager displayManager;
    private CustomerDisplayPresentation presentation;
    /**
     * URL of the page last shown. While it is non-null, a newly added display reopens that page.
     */
    private String lastUrl;
    private Handler mainHandler;

    @Override
    public void load() {
        mainHandler = new Handler(Looper.getMainLooper());
        displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);

        DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.d(TAG, "onDisplayAdded " + displayId);
                // The remembered page is reopened only when nothing is showing, so adding a
                // display while a dialog is active does not replace it.
                if (lastUrl != null && (presentation == null || !presentation.isShowing())) {
                    showPresentation(lastUrl);
                }
                emitDisplayChanged();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.d(TAG, "onDisplayRemoved " + displayId);
                // The dialog is dismissed only when the removed display is the one hosting it.
                // Removing any other display leaves it up.
                if (presentation != null && presentation.getDisplay() != null
                        && presentation.getDisplay().getDisplayId() == displayId) {
                    dismissPresentation();
                }
                emitDisplayChanged();
            }

            @Override
            public void onDisplayChanged(int displayId) {
                emitDisplayChanged();
            }
        };
        // Registration is posted to the main thread, and callbacks are delivered through
        // mainHandler, so listener code and the posted dialog work run on the same thread.
        mainHandler.post(() -> displayManager.registerDisplayListener(listener, mainHandler));
    }

    private Display findSecondaryDisplay() {
        if (displayManager == null) {
            return null;
        }
        // Displays in the presentation category are preferred. Otherwise the first display whose
        // id is not the default one is used; for example, ids [0, 2] give display 2. The method
        // returns null when only the built-in display exists.
        Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays != null && presentationDisplays.length > 0) {
            return presentationDisplays[0];
        }
        Display[] all = displayManager.getDisplays();
        if (all == null) {
            return null;
        }
        for (Display d : all) {
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return d;
            }
        }
        return null;
    }

    private void showPresentation(String url) {
        mainHandler.post(() -> {
            try {
                Display display = findSecondaryDisplay();
                if (display == null) {
                    Log.d(TAG, "No secondary display; not showing presentation.");
                    return;
                }
                // If the same URL is already showing on the chosen display, nothing is redrawn. A
                // change of either the display or the URL recreates the dialog.
                if (presentation != null && presentation.isShowing()
                        && presentation.getDisplay() != null
                        && presentation.getDisplay().getDisplayId() == display.getDisplayId()
                        && url.equals(lastUrl)) {
                    return;
                }
                // The old dialog is dismissed before the new one is built, so the plugin holds
                // only one presentation at a time.
                dismissPresentation();
                CustomerDisplayPresentation p = new CustomerDisplayPresentation(getActivity(), display, url);
                // Any dismissal, including one not started by this plugin, is reported as a
                // displayChanged event.
                p.setOnDismissListener(d -> emitDisplayChanged());
                p.show();
                presentation = p;
                lastUrl = url;
            } catch (Exception e) {
                Log.e(TAG, "showPresentation failed", e);
            }
        });
    }

    private void dismissPresentation() {
        if (presentation != null) {
            try {
                // Dismiss errors are ignored so that the reference is still cleared.
                presentation.dismiss();
            } catch (Exception ignored) {
            }
            presentation = null;
        }
    }

    private boolean isShowing() {
        return presentation != null && presentation.isShowing();
    }

    private JSObject statusObject() {
        Display display = findSecondaryDisplay();
        JSObject ret = new JSObject();
        // The displayId and name keys appear only when a secondary display was found.
        ret.put("available", display != null);
        ret.put("active", isShowing());
        if (display != null) {
            ret.put("displayId", display.getDisplayId());
            ret.put("name", display.getName());
        }
        return ret;
    }

    private void emitDisplayChanged() {
        try {
            notifyListeners("displayChanged", statusObject());
        } catch (Exception ignored) {
            // Failures to notify are not fatal
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(statusObject());
    }

    @PluginMethod
    public void openCustomerDisplay(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Missing 'url'");
            return;
        }
        Display display = findSecondaryDisplay();
        // With no second screen the call still resolves, returning available false, instead of
        // rejecting.
        if (display == null) {
            call.resolve(statusObject());
            return;
        }
        showPresentation(url);
        // Let the dialog finish showing before resolving.
        mainHandler.post(() -> call.resolve(statusObject()));
    }

    @PluginMethod
    public void closeCustomerDisplay(PluginCall call) {
        // Cleared right away, before the queued dismissal runs, so a display added in the meantime
        // does not reopen the page.
        lastUrl = null;
        mainHandler.post(() -> {
            dismissPresentation();
            call.resolve();
        });
    }
}
