package app.reader;

import android.os.HandlerThread;

// Kind 0 closes the renderer and quits its worker thread; any other kind
// only quits a HandlerThread.
public final class CloseTask implements Runnable {
    public final int kind;

    // kind 0: target is PdfPageSource; otherwise target is HandlerThread.
    public final Object target;

    public CloseTask(Object t, int kind) { this.target = t; this.kind = kind; }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PdfPageSource pageSource = (PdfPageSource) target;
                // Close failures are swallowed so that the worker thread still quits.
                try { pageSource.renderer.close(); } catch (Throwable ignored) {}
                // quitSafely still runs messages already due, but drops delayed ones.
                pageSource.thread.quitSafely();
                break;
            default:
                ((HandlerThread) target).quitSafely();
                break;
    }
    }
}
