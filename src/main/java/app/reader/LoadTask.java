/*
 * The default branch does blocking work: ReaderTask starts it as step 3 on a "forms" thread. It
 * opens a PDDocument through openDocument, reads the AcroForm flag and annotation data, and hands
 * both to the UI thread as ReaderTask kind 3.
 */
package app.reader;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

/** 阅读页的小任务：0=顶部留白，1/2=报错，其他=后台读取表单信息。 */
public final class LoadTask implements Runnable {
    public final int step;
    public final ReaderActivity activity;

    public LoadTask(ReaderActivity a, int step) { this.step = step; this.activity = a; }

    @Override public void run() {
        ReaderActivity a = this.activity;
        // Step 1 picks err_gone only when the activity's external flag is set.
        switch (this.step) { case 0 -> a.pageView.setTopPadding(a.toolbarHeight()); case 1 -> a.showError(a.external ? R.string.err_gone : R.string.err_open); case 2 -> a.showError(R.string.err_open);
        // 打开或解析失败时结果保持 null，照样交回主线程。
        default -> {
            Boolean parsedHasForms = null; AnnotationUtils parsedForms = null;
            try (PDDocument d = a.openDocument()) {
                COSDictionary catalog = d.getDocumentCatalog().getCOSObject();
                // True only when the catalog's AcroForm entry resolves to a dictionary;
                // try-with-resources closes the document before the result is posted.
                parsedHasForms = catalog != null && catalog.getDictionaryObject(COSName.ACRO_FORM) instanceof COSDictionary;
                parsedForms = AnnotationUtils.parseAnnotations(d);
            } catch (Throwable ignored) {}
            a.runOnUiThread(new ReaderTask(a, parsedHasForms, parsedForms, 3));
        }
        }
    }
}
