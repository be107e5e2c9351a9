package app.qualalia;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Collections;
import java.util.Iterator;

// Hosts the web content full screen, keeps the screen on, and publishes
// safe-area insets and gesture exclusion to the web view.
public class MainActivity extends BridgeActivity {
    private WebView web;
    private ScriptHandler early;
    private String safe = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        immerse();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = getBridge() == null ? null : getBridge().getWebView();

        // On the lobby origin the web may take back through
        // window.qualaliaBack; otherwise (or if it declines) back goes
        // through history, or finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (web == null || !onLobby()) {
                    back();
                    return;
                }
                web.evaluateJavascript(
                    "typeof qualaliaBack==='function'&&qualaliaBack()===true",
                    took -> { if (!"true".equals(took)) back(); });
            }
        });

        // Without a web view, back can only finish the activity, and no insets are published.
        if (web == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(web, (view, insets) -> {
            // Recompute once the new insets are applied; safeArea skips an
            // unchanged script.
            view.post(() -> {
                exclude();
                safeArea(false);
            });
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
        web.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            exclude();
            safeArea(false);
        });
        getBridge().addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView view) { safeArea(true); }
        });
        // Trigger the first inset pass.
        ViewCompat.requestApplyInsets(web);
    }

    // BACK from a game controller is swallowed here; other back presses go
    // to the dispatcher callback above.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both the down and the up event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && fromController(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private static boolean fromController(KeyEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_GAMEPAD)
            || event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return true;
        InputDevice device = event.getDevice();
        // Also counts a device that can act as a gamepad or joystick, whatever source the event
        // reports.
        return device != null
            && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    private void back() {
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    // True when the current page has the same origin as the bridge server.
    private boolean onLobby() {
        String home = getBridge().getServerUrl();
        String site = web.getUrl();
        return home != null && site != null && origin(home).equals(origin(site));
    }

    private static String origin(String url) {
        Uri u = Uri.parse(url);
        // Uri.getPort() is -1 when the URL names no port, so two URLs match only if both name the
        // same port or both omit it.
        return u.getScheme() + "://" + u.getHost() + ":" + u.getPort();
    }

    // Excludes the bottom-left area (left half of the view, 200dp tall, above
    // the bottom gesture inset) from system gestures so swipes there reach
    // the web.
    private void exclude() {
        int px = Math.round(200 * getResources().getDisplayMetrics().density);
        WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(web);
        int nav = ins == null ? 0
            : ins.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom;
        // The exclusion stops above the mandatory gesture inset, where exclusions are not
        // honoured.
        int bottom = web.getHeight() - nav;
        // Example: density 2.75 gives 550 px; height 2000 with a 60 px inset gives a rect from
        // 1390 to 1940. The top is clamped at 0 for short views.
        Rect stick = new Rect(0, Math.max(0, bottom - px), web.getWidth() / 2, bottom);
        ViewCompat.setSystemGestureExclusionRects(web, Collections.singletonList(stick));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-hides the bars after a swipe or dialog has shown them.
        if (hasFocus) immerse();
    }

    private void immerse() {
        // Hide the system bars; a swipe reveals them transiently.
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Publishes how far the display cutout and the bottom gesture inset
    // reach into the web view as --safe-area-inset-* CSS variables on <html>
    // (in CSS px), and the edge nearest the largest cutout as
    // --safe-area-camera. A changed script is registered to run at document
    // start (when supported) and evaluated; an unchanged one is only
    // evaluated again after a page load.
    private void safeArea(boolean load) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(web);
        if (insets == null) return;
        int p[] = new int[4];                       // left right top bottom
        View screen = web.getRootView();
        int sw = screen.getWidth(), sh = screen.getHeight();
        int[] at = new int[2];
        web.getLocationInWindow(at);
        // Camera side = the screen edge nearest the largest cutout.
        String camera = "none";
        Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        int nav = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom;
        p[0] = cut.left - at[0];
        p[1] = cut.right - (sw - at[0] - web.getWidth());
        p[2] = cut.top - at[1];
        // The bottom takes the larger of the cutout and the gesture inset. Each inset is reduced
        // by the gap between the view's edge and the screen edge, so a view already clear of it
        // gets zero or less, clamped to 0 below.
        p[3] = Math.max(cut.bottom, nav) - (sh - at[1] - web.getHeight());
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        if (cutout != null) {
            int area = 0;
            String[] side = {"left", "right", "top", "bottom"};
            for (Rect rect : cutout.getBoundingRects()) {
                int[] gap = {rect.left, sw - rect.right, rect.top, sh - rect.bottom};
                int n = 0;
                // Ties on distance keep the earlier edge in left, right, top, bottom order.
                for (int i = 1; i < 4; i++) if (gap[i] < gap[n]) n = i;
                // A strict comparison means equal areas keep the first rect, and a zero-area rect
                // never sets the camera.
                if (rect.width() * rect.height() > area) {
                    area = rect.width() * rect.height();
                    camera = side[n];
                }
            }
        }
        float dp = getResources().getDisplayMetrics().density;
        StringBuilder js = new StringBuilder();
        String[] side = {"left", "right", "top", "bottom"};
        for (int i = 0; i < 4; i++)
            js.append("s.setProperty('--safe-area-inset-").append(side[i])
              .append("','").append(Math.round(Math.max(0, p[i]) / dp)).append("px');");
        js.append("s.setProperty('--safe-area-camera','").append(camera).append("');");
        StringBuilder early = new StringBuilder();
        early.append("(function(){function set(){var s=document.documentElement.style;")
             .append(js).append("dispatchEvent(new Event('resize'))}");
        // documentElement may not exist yet at document start, so the observer waits for it and
        // then disconnects.
        early.append("if(document.documentElement)set();");
        early.append("else new MutationObserver(function(m,o){if(document.documentElement)")
             .append("{o.disconnect();set()}}).observe(document,{childList:true})})()");
        String script = early.toString();
        // The last published script is cached because layout and inset callbacks fire often and
        // would otherwise keep re-registering it.
        if (!script.equals(safe)) {
            safe = script;
            // Replace the document-start script so later loads get the
            // values before first paint; without the feature only the
            // evaluation below runs.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The old handle is removed so only one document-start script stays registered.
                if (this.early != null) this.early.remove();
                this.early = WebViewCompat.addDocumentStartJavaScript(
                    web, script, Collections.singleton("*"));
            }
        } else if (!load) return;
        web.evaluateJavascript(script, null);
    }
}
