package app.reader;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

/** 阅读页的小任务：0=顶部留白，1/2=报错，其他=后台读取表单信息。 */
public final class LoadTask implements Runnable {
    public final int step;
    public final ReaderActivity activity;

    public LoadTask(ReaderActivity a, int step) { this.step = step; this.activity = a; }

    @Override public void run() {
        ReaderActivity a = this.activity;
        // Step 1 shows err_gone when the document is external, otherwise err_open.
        switch (this.step) { case 0 -> a.pageView.setTopPadding(a.toolbarHeight()); case 1 -> a.showError(a.external ? R.string.err_gone : R.string.err_open); case 2 -> a.showError(R.string.err_open);
        // 打开或解析失败时结果保持 null，照样交回主线程。
        default -> {
            Boolean parsedHasForms = null; AnnotationUtils parsedForms = null;
            // try-with-resources closes the document even when parsing throws.
            try (u.a_2 d = a.openDocument()) {
                p.d_2 ac = d.e.j;
                parsedHasForms = ac != null ? ac.s(p.j_2.M0) instanceof p.d_2 : false;
                parsedForms = AnnotationUtils.parseAnnotations(d);
            } catch (Throwable ignored) {}
            // Kind 3 falls into ReaderTask's default branch.
            a.runOnUiThread(new ReaderTask(a, parsedHasForms, parsedForms, 3));
        }
        }
    }
}
