/*
 * Robolectric tests for DocProvider under the ir.quarenex.khana.full.docs authority, which serves
 * a cached document through a content URI of the form key.pdf, optionally followed by an encoded
 * display name. setUp registers the provider and writes a five-byte %PDF- file as the cached copy
 * for key ab12. The tests query its metadata and read it through a descriptor. They then check
 * that malformed names, other files in the cache, write modes and the mutating calls are refused,
 * and that the cached file is left unchanged.
 */
package ir.quarenex.khana;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class DocProviderTest {
    static final String BASE = "content://ir.quarenex.khana.full.docs/";
    ContentResolver resolver;

    @Before public void setUp() throws IOException {
        Robolectric.setupContentProvider(DocProvider.class, "ir.quarenex.khana.full.docs");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The file is five bytes long, so the _size column below is expected to be 5.
        Files.write(FileUtils.cacheFile(RuntimeEnvironment.getApplication(), "ab12").toPath(), "%PDF-".getBytes());
    }

    @Test public void servesTheCachedCopyReadOnly() throws Exception {
        // The second path segment is the display name, with its space percent-encoded; the cursor
        // reports it decoded.
        Uri uri = Uri.parse(BASE + "ab12.pdf/" + Uri.encode("My Report.pdf"));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("My Report.pdf", c.getString(c.getColumnIndexOrThrow("_display_name")));
            assertEquals(5, c.getLong(c.getColumnIndexOrThrow("_size")));
        }
        // The unknown projection column x is dropped. With no name segment, the display name
        // defaults to document.pdf.
        try (Cursor c = resolver.query(Uri.parse(BASE + "ab12.pdf"), new String[] {"_display_name", "x"}, null, null, null)) {
            assertEquals(1, c.getColumnCount());
            c.moveToFirst();
            assertEquals("document.pdf", c.getString(0));
        }
        assertEquals("application/pdf", resolver.getType(uri));
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
            assertEquals("%PDF-", new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes()));
            // The descriptor is read-only, so writing a byte through it fails with IOException.
            assertThrows(IOException.class, () -> new FileOutputStream(pfd.getFileDescriptor()).write(1));
        }
    }

    @Test public void refusesBadNamesAndWriting() throws Exception {
        // cd34.pdf is created in the cache root, so the encoded ../ name below points at a real
        // file and must still be refused.
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cd34.pdf");
        assertTrue(outside.createNewFile());
        // The rejected names are: wrong case, wrong extension, no extension, an encoded parent
        // path, a key with no cached file, and an empty name. Each one gives a null cursor and
        // FileNotFoundException on open.
        for (String name : new String[] {"AB12.pdf", "ab12.txt", "ab12", "..%2Fcd34.pdf", "ef56.pdf", ""}) {
            Uri uri = Uri.parse(BASE + name);
            assertNull(name, resolver.query(uri, null, null, null, null));
            assertThrows(name, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
        }
        Uri uri = Uri.parse(BASE + "ab12.pdf");
        for (String mode : new String[] {"w", "rw", "wt", "wa"})
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
        // delete, insert and update all do nothing, and the cached file keeps its five bytes
        // afterwards.
        assertEquals(0, resolver.delete(uri, null, null));
        assertNull(resolver.insert(uri, null));
        assertEquals(0, resolver.update(uri, null, null, null));
        assertEquals(5, FileUtils.cacheFile(RuntimeEnvironment.getApplication(), "ab12").length());
    }
}
