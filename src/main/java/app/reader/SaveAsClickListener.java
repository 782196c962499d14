/*
 * Handles the save-as dialog's confirm button. It stores the dark-pages choice on the activity and
 * asks the system document picker for a new PDF; the result comes back with request code 21.
 */
package app.reader;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Toast;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import java.util.Locale;

/** “另存为”确认：记下勾选项，再用 SAF 新建 PDF 文档。 */
public final class SaveAsClickListener implements DialogInterface.OnClickListener {
    public final ReaderActivity activity;
    public final boolean darkPages;
    public final CheckBox checkBox;

    public SaveAsClickListener(ReaderActivity activity, boolean darkPages, CheckBox checkBox) {
        this.activity = activity;
        this.darkPages = darkPages;
        this.checkBox = checkBox;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        ReaderActivity a = this.activity;
        // Dark pages are kept only if the constructor flag was true and the box is ticked.
        a.darkPages = darkPages && checkBox.isChecked();
        // Strips a case-insensitive ".pdf": "Report.PDF" gives "Report", and then the edited
        // suffix and ".pdf" are appended.
        String base = a.fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")
                ? a.fileName.substring(0, a.fileName.length() - 4) : a.fileName;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, base + a.getString(R.string.edited_suffix) + ".pdf");
        // If no app can handle the request, a long toast reports it.
        try { a.startActivityForResult(i, 21); }
        catch (ActivityNotFoundException e) { Toast.makeText(a, R.string.pick_failed, Toast.LENGTH_LONG).show(); }
    }
}
