/*
 * Tests two FileUtils helpers under Robolectric: digit localisation, and the byte cap of
 * copyUriToFile together with its rule that a failed copy leaves no file in the cache folder.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void localizeDigitsOnlyForFarsi() {
        // Each ASCII digit moves by the same offset into U+06F0..U+06F9, and letters and spaces
        // are left as they are.
        assertEquals("۰۱۲۳۴۵۶۷۸۹ of x", FileUtils.localizeDigits("0123456789 of x", true));
        assertEquals("12 of 30", FileUtils.localizeDigits("12 of 30", false));
    }

    @Test
    public void copyUriToFilePastItsCapLeavesNoFile() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        File source = new File(ctx.getFilesDir(), "big.pdf");
        Files.write(source.toPath(), new byte[100_000]);
        File copy = FileUtils.cacheFile(ctx, "k");
        try {
            // The 100,000-byte source is over the 99,999 cap. The running total passes the cap on
            // the last read, so the copy must throw.
            FileUtils.copyUriToFile(ctx.getContentResolver(), Uri.fromFile(source), copy, 99_999);
            fail();
        } catch (IOException expected) {
        }
        // Neither the target nor its .part file may remain after the failed copy.
        assertEquals(0, FileUtils.getPdfDir(ctx).list().length);
        // A cap equal to the size passes, because only a total strictly above maxBytes fails.
        FileUtils.copyUriToFile(ctx.getContentResolver(), Uri.fromFile(source), copy, 100_000);
        assertEquals(100_000, copy.length());
        assertEquals(1, FileUtils.getPdfDir(ctx).list().length);
    }
}
