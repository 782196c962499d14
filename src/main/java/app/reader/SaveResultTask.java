/*
 * Finishes a save on the main thread. errorRes 0 means success; any other value is the string
 * shown after the partly written document is deleted.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

/** 保存结果回主线程：关进度框；失败则删除半成品并提示，成功则持久化读权限并重开阅读页。 */
public final class SaveResultTask implements Runnable {
    public final ReaderActivity activity;
    public final AlertDialog progressDialog;
    public final int errorRes;
    public final Uri uri;

    public SaveResultTask(ReaderActivity activity, AlertDialog progressDialog, int errorRes, Uri uri) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.errorRes = errorRes;
        this.uri = uri;
    }

    @Override public void run() {
        // The progress dialog is dismissed only while the activity is alive.
        ReaderActivity a = this.activity; if (!a.isDestroyed()) this.progressDialog.dismiss();
        int res = this.errorRes; Uri u = this.uri;
        // Deletion errors are ignored, so the toast still shows.
        if (res != 0) { try { DocumentsContract.deleteDocument(a.getContentResolver(), u); } catch (Exception ignored) {} Toast.makeText(a, res, Toast.LENGTH_LONG).show(); }
        else {
            boolean persisted = true;
            // If the read grant cannot be persisted, the new reader is told through the persisted
            // extra.
            try { a.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException e) { persisted = false; }
            Toast.makeText(a, R.string.saved, Toast.LENGTH_SHORT).show();
            a.saving = false;
            // saving is cleared before the saved document is reopened in a new reader and this one
            // finishes.
            a.startActivity(new Intent(a, ReaderActivity.class).setData(u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("persisted", persisted));
            a.finish();
        }
    }
}
