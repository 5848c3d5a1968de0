/*
 * Registers the three plugins before super.onCreate sets up the bridge, then offers every back
 * press to the web page before the default handling.
 */
package xin.beiying.app;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(CompliancePlugin.class);
        registerPlugin(NativeBackupPlugin.class);
        registerPlugin(AlipayPlugin.class);
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a WebView there is no page to ask, so the press goes straight to the
                // default handling.
                if (getBridge() == null || getBridge().getWebView() == null) {
                    // Disabling this callback before re-dispatching keeps the dispatcher from
                    // calling it again in a loop; it is re-enabled for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    return;
                }

                // evaluateJavascript returns dispatchEvent's result as a string, which is "false"
                // only when a listener called preventDefault on the cancelable event.
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('beiying:back', {cancelable:true}))",
                    result -> {
                        // Any other result, including "null", lets the default back handling run.
                        if (!"false".equals(result)) {
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                    }
                );
            }
        });
    }
}
