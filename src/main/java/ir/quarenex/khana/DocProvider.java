/*
 * Serves PDFs from the directory that FileUtils.getPdfDir returns, and only ever reads them.
 * resolveFile turns the first path segment into a file in that directory. openFile and query both
 * use it: openFile returns a read-only descriptor, and query reports a display name and a size.
 * Insert, update and delete change nothing.
 */
package ir.quarenex.khana;

import util.FileUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves cached PDF files as read-only PDFs. The file name is validated so the
 * provider cannot be used to traverse arbitrary storage.
 */
public final class DocProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Only the first path segment picks the file, and it must be 1 to 40 lowercase hex characters
	 * followed by .pdf, so a name like ../a.pdf fails the match. A bad name and a missing or
	 * non-regular file both end in FileNotFoundException.
	 */
	public final File resolveFile(Uri uri) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !segments.get(0).matches("[0-9a-f]{1,40}\\.pdf")) {
			throw new FileNotFoundException();
		}
		File file = new File(FileUtils.getPdfDir(getContext()), segments.get(0));
		if (!file.isFile()) {
			throw new FileNotFoundException();
		}
		return file;
	}

	@Override
	public String getType(Uri uri) {
		return "application/pdf";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode other than exactly r, including w or rw, is refused.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("read only");
		}
		return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = resolveFile(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		// A null projection returns both columns. Requested columns other than these two are
		// dropped, so the cursor can have fewer columns than asked for, even none.
		String[] columns = projection != null ? projection
				: new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		List<String> names = new ArrayList<>();
		List<Object> row = new ArrayList<>();
		for (String column : columns) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				names.add(column);
				List<String> segments = uri.getPathSegments();
				// The name comes from a second path segment when there is one, so
				// ab12.pdf/Report.pdf shows Report.pdf; otherwise it is document.pdf.
				row.add(segments.size() > 1 ? segments.get(1) : "document.pdf");
			} else if (OpenableColumns.SIZE.equals(column)) {
				names.add(column);
				row.add(file.length());
			}
		}
		MatrixCursor cursor = new MatrixCursor(names.toArray(new String[0]), 1);
		cursor.addRow(row.toArray());
		return cursor;
	}
}
