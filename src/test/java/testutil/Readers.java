package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import ir.quarenex.khana.ReaderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Starts ReaderActivity as other apps do and waits for its loader threads. */
public final class Readers {

    /** Runs the main looper until done holds (the reader's threads post their results there). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    public static ActivityController<ReaderActivity> start(Intent intent) {
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    public static Intent view(File pdf) {
        return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).setData(Uri.fromFile(pdf));
    }

    /** Chooses a menu item as a user does and runs what it posts. */
    public static void menu(ReaderActivity reader, int id) {
        shadowOf(reader).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens pdf and waits until its pages are shown and its form has been read. */
    public static ReaderActivity open(File pdf) throws InterruptedException {
        ReaderActivity reader = start(view(pdf)).get();
        waitUntil(() -> reader.source != null && reader.hasForms != null);
        return reader;
    }
}
