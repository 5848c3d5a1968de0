/*
 * Robolectric tests that launch MainActivity and check the Capacitor bridge it builds and its
 * back-button handling. start() makes Robolectric report an installed WebView, then drives the
 * activity from a launcher intent to its resumed state; both tests here and PluginCallsTest reuse
 * it. The first test reads the app's root page straight from the bridge's local server and checks
 * the registered plugins. The second answers the JavaScript back event by hand to see when the
 * activity finishes.
 */
package xin.beiying.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity the way the launcher does, on a host that has a WebView. */
    static MainActivity start() {
        // Registers a WebView package with Robolectric before the activity is built, so the launch
        // sees a host that has a WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() carries the activity through create, start, postCreate, resume and visible, so
        // the bridge already exists when get() returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startBuildsTheBridgeWithThePlugins() throws Exception {
        Bridge bridge = start().getBridge();

        assertNotNull(bridge.getWebView());
        assertEquals(bridge.getAppUrl(), bridge.getWebView().getUrl());
        // A main-frame GET for the app root, handed directly to the local server so the bundled
        // page is read without a network or WebView load.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(bridge.getAppUrl() + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        String html = new String(bridge.getLocalServer().shouldInterceptRequest(page).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>焙盈</title>"));
        assertTrue(html.contains("androidBridge"));
        assertEquals(CompliancePlugin.class, bridge.getPlugin("Compliance").getInstance().getClass());
        assertEquals(NativeBackupPlugin.class, bridge.getPlugin("NativeBackup").getInstance().getClass());
        assertEquals(AlipayPlugin.class, bridge.getPlugin("Alipay").getInstance().getClass());
    }

    @Test
    public void backAsksTheWebLayerAndFinishesUnlessItCancelled() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();

        activity.onBackPressed();
        // Back does not finish at once: it evaluates a script that dispatches a cancelable
        // 'beiying:back' event and waits for its result.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'beiying:back', {cancelable:true}"));
        // The result arrives as a string: "false" means the web layer cancelled the event, so the
        // activity stays open; "true" lets it finish.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(activity.isFinishing());
    }
}
