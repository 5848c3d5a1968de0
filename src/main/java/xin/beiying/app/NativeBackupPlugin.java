/*
 * Saves a JSON backup string from the web layer to a document the user picks. exportBackup checks
 * the content, claims the exporting flag and opens the system create-document picker.
 * backupDocumentResult then receives the same call with the picker outcome and writes the content
 * as UTF-8 off the main thread. The flag allows one export at a time, and every return path in the
 * callback clears it. Cancelling resolves with completed false instead of rejecting.
 */
package xin.beiying.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "NativeBackup")
public class NativeBackupPlugin extends Plugin {
    private final AtomicBoolean exporting = new AtomicBoolean(false);

    @PluginMethod
    public void exportBackup(final PluginCall call) {
        final String content = call.getString("content");
        // Empty content is rejected before the flag is claimed, so nothing needs releasing.
        if (content == null || content.isEmpty()) {
            call.reject("备份内容为空，请重试。");
            return;
        }
        // The flag stays set from here until the picker fails to open or backupDocumentResult
        // finishes.
        if (!exporting.compareAndSet(false, true)) {
            call.reject("请先完成当前备份保存。");
            return;
        }

        getBridge().executeOnMainThread(() -> {
            try {
                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                // The title only pre-fills the picker, and the user may change the name and
                // location; without a "filename" option the default name is used.
                intent.putExtra(
                    Intent.EXTRA_TITLE,
                    call.getString("filename", "焙盈AI数据备份.json")
                );
                // The string must name the @ActivityCallback method below; Capacitor keeps the
                // call and passes it back with the picker result.
                startActivityForResult(call, intent, "backupDocumentResult");
            } catch (Exception error) {
                exporting.set(false);
                call.reject("无法打开系统保存窗口，请重试。");
            }
        });
    }

    @ActivityCallback
    private void backupDocumentResult(final PluginCall call, final ActivityResult result) {
        // With no call to answer, the only work left is releasing the flag.
        if (call == null) {
            exporting.set(false);
            return;
        }
        // Any result other than RESULT_OK, such as leaving the picker, resolves with
        // completed:false instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            exporting.set(false);
            final JSObject cancelled = new JSObject();
            cancelled.put("completed", false);
            call.resolve(cancelled);
            return;
        }

        final Uri target = result.getData() == null ? null : result.getData().getData();
        // Content is read again from the saved call, not kept in a field.
        final String content = call.getString("content");
        if (target == null || content == null) {
            exporting.set(false);
            call.reject("未取得备份保存位置，请重试。");
            return;
        }

        // getBridge().execute moves the file write off the main thread.
        getBridge().execute(() -> {
            // Mode "wt" truncates, so picking an existing, longer file leaves no stale trailing
            // bytes.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(target, "wt")) {
                // A null stream from the provider becomes an exception, so the catch rejects the
                // call.
                if (output == null) {
                    throw new IOException("Document provider returned no stream");
                }
                // The writer is closed, flushing its buffer, before resolve, so success is
                // reported only after the bytes are written.
                try (OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                    writer.write(content);
                }
                final JSObject finished = new JSObject();
                finished.put("completed", true);
                call.resolve(finished);
            } catch (Exception error) {
                call.reject("备份保存失败，请检查所选位置和存储空间后重试。");
            } finally {
                // The flag is released on both success and failure, after the call has been
                // answered.
                exporting.set(false);
            }
        });
    }
}
