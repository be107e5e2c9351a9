package app.qualalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

// Robolectric stands in for the device: the tests do only the host's part (the WebView's
// package, its size, the window's insets, the page's answers) and drive MainActivity as launched.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = MainActivityTest.Loaded.class)
public class MainActivityTest {
    private MainActivity app;
    private WebView web;
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    // Chromium reports progress 100 when a page finishes; Robolectric's WebView reports 0.
    @Implements(WebView.class)
    public static class Loaded extends ShadowWebView {
        @Implementation protected int getProgress() { return 100; }
    }

    @Before
    public void start() {
        // Capacitor checks the installed WebView's version at start.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.google.android.webview";
        pkg.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(pkg);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = app.getBridge().getWebView();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    // Down and up, from a device as the input system reports it; true when both were taken.
    private boolean key(int code, int source, InputDevice device) {
        boolean[] took = new boolean[2];
        for (int i = 0; i < 2; i++) {
            KeyEvent e = new KeyEvent(0, 0, i, code, 0, 0, 1, 0, 0, source);
            shadowOf(e).setDevice(device);
            took[i] = app.dispatchKeyEvent(e);
        }
        assertEquals(took[0], took[1]);
        return took[0];
    }

    private void back() {
        key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD, null);
    }

    // The page's answer to the last script.
    private void answer(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    // The web view's size, as Chromium's provider sets it; Robolectric's has none.
    private void frame(int width, int height) {
        web.new PrivateAccess().super_setFrame(0, 0, width, height);
    }

    // The system's insets: a bottom gesture inset and a cutout band at the top with its rects.
    private void insets(int nav, int top, Rect... rects) {
        InsetsController c = web.getViewRootImpl().getInsetsController();
        InsetsState s = new InsetsState(c.getState(), true);
        int w = web.getRootView().getWidth(), h = web.getRootView().getHeight();
        int g = WindowInsets.Type.mandatorySystemGestures(), d = WindowInsets.Type.displayCutout();
        s.setDisplayFrame(new Rect(0, 0, w, h));
        s.getOrCreateSource(InsetsSource.createId(null, 0, g), g).setFrame(new Rect(0, h - nav, w, h));
        s.getOrCreateSource(InsetsSource.createId(null, 0, d), d).setFrame(new Rect(0, 0, w, top));
        s.setDisplayCutout(rects.length == 0 ? DisplayCutout.NO_CUTOUT : new DisplayCutout(
            android.graphics.Insets.of(0, top, 0, 0), null, rects[0], rects.length > 1 ? rects[1] : null, null));
        c.onStateChanged(s);
        idle();
    }

    private void page(String url) {
        shadowOf(web).pushEntryToHistory(url);
    }

    @Test
    public void launch() {
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        assertTrue((app.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WindowInsetsController c = app.getWindow().getInsetsController();
        assertEquals(0, c.getRequestedVisibleTypes() & BARS);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
    }

    @Test
    public void focusHidesBarsAgain() {
        WindowInsetsController c = app.getWindow().getInsetsController();
        c.show(BARS);
        app.onWindowFocusChanged(false);
        assertNotEquals(0, c.getRequestedVisibleTypes() & BARS);
        app.onWindowFocusChanged(true);
        assertEquals(0, c.getRequestedVisibleTypes() & BARS);
    }

    @Test
    public void backOnLobbyAsksThePage() {
        back();
        assertTrue(js().contains("qualaliaBack()===true"));
        answer("true");
        assertFalse(app.isFinishing());
        page("https://localhost");
        page("https://localhost/table/7");
        back();
        answer("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        back();
        answer("null");
        assertTrue(app.isFinishing());
    }

    @Test
    public void backElsewhereGoesBackUnasked() {
        String before = js();
        page("https://example.com/");
        // Another port is another origin.
        page("https://localhost:8443/");
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(app.isFinishing());
        back();
        assertTrue(app.isFinishing());
        assertSame(before, js());
    }

    @Test
    public void controllerBackIsSwallowed() {
        // Here a BACK that passes on finishes the activity.
        page("https://example.com/");
        assertTrue(key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_GAMEPAD, null));
        assertTrue(key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_JOYSTICK, null));
        // A pad whose BACK comes in as a keyboard key.
        InputDevice pad = new InputDevice.Builder().setSources(InputDevice.SOURCE_GAMEPAD).build();
        key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD, pad);
        assertFalse(app.isFinishing());
        assertFalse(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD, null));
        back();
        assertTrue(app.isFinishing());
    }

    @Test
    public void excludesBottomLeft() {
        frame(640, 860);
        insets(60, 0);
        // 200dp at xhdpi is 400px, ending above the 60px gesture inset.
        assertEquals(Collections.singletonList(new Rect(0, 400, 320, 800)), web.getSystemGestureExclusionRects());
        frame(640, 300);
        web.requestLayout();
        idle();
        assertEquals(Collections.singletonList(new Rect(0, 0, 320, 240)), web.getSystemGestureExclusionRects());
    }

    @Test
    public void publishesSafeArea() {
        frame(640, 860);
        // A wide cutout at the top, a smaller one at the right edge.
        insets(60, 80, new Rect(100, 0, 500, 80), new Rect(600, 300, 640, 400));
        assertTrue(js().contains("'--safe-area-inset-bottom','30px'"));
        assertTrue(js().contains("'--safe-area-inset-top','0px'"));
        assertTrue(js().contains("'--safe-area-camera','top'"));
        // A view already clear of the gesture inset; no cutout.
        frame(640, 800);
        insets(60, 0);
        assertTrue(js().contains("'--safe-area-inset-bottom','0px'"));
        assertTrue(js().contains("'--safe-area-camera','none'"));
    }

    @Test
    public void unchangedSafeAreaWaitsForPageLoad() {
        String safe = js();
        web.evaluateJavascript("page", null);
        web.dispatchApplyWindowInsets(web.getRootWindowInsets());
        idle();
        assertEquals("page", js());
        app.getBridge().getWebViewClient().onPageFinished(web, "https://localhost");
        assertEquals(safe, js());
    }
}
