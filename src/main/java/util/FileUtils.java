package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.reader.BaseActivity;
import app.reader.ColorSpineDrawable;
import app.reader.DocumentStore;
import app.reader.GradientSpineDrawable;
import app.reader.RecentEntry;
import app.reader.WebLinkSpan;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import ir.quarenex.khana.full.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * The app's file and window helpers: the cache folder of document copies (served by DocProvider),
 * copying a uri into it, cleaning it up, Persian digits, the action bar background, the one-time
 * start-up work and the about dialog.
 */
public final class FileUtils {
    public static boolean started;

    /** The cache folder holding the copies, each named by its hex key: {@code <key>.pdf}. */
    public static File getPdfDir(Context context) {
        File dir = new File(context.getCacheDir(), "pdf");
        dir.mkdirs();
        return dir;
    }

    public static File cacheFile(Context context, String key) {
        return new File(getPdfDir(context), key + ".pdf");
    }

    /**
     * Writes to file.part and renames it to file only when complete, so neither a failure nor a
     * source longer than maxBytes leaves a partial file behind.
     */
    public static void copyUriToFile(ContentResolver resolver, Uri uri, File file, long maxBytes)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    total += n;
                    if (total > maxBytes) throw new IOException("File too large");
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) throw new IOException("Rename failed");
        } finally {
            // After a successful rename there is nothing left to delete.
            part.delete();
        }
    }

    /** Drops a removed recent entry's cached copy and its persisted read grant. */
    public static void cleanupRecent(Context context, RecentEntry entry) {
        cacheFile(context, entry.key).delete();
        Uri uri = Uri.parse(entry.uri);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                context.getContentResolver().releasePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * The cache sweep: deletes every copy that no stored recent entry uses. With recents off no
     * entry counts. The copy of key (which may be null) is always kept.
     */
    public static void sweepCache(Context context, String key) {
        DocumentStore store = DocumentStore.getInstance(context);
        HashSet<String> keep = new HashSet<>();
        if (store.getFlag("recents"))
            for (Object entry : store.loadRecent()) keep.add(((RecentEntry) entry).key + ".pdf");
        if (key != null) keep.add(key + ".pdf");
        // Only finished copies end in .pdf; a copy still being written (.part) is left alone.
        for (File file : getPdfDir(context).listFiles())
            if (file.getName().endsWith(".pdf") && !keep.contains(file.getName())) file.delete();
    }

    /** ASCII digits become Persian digits (U+06F0 to U+06F9) when farsi is set. */
    public static String localizeDigits(String text, boolean farsi) {
        if (!farsi) return text;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (chars[i] >= '0' && chars[i] <= '9') chars[i] += '\u06F0' - '0';
        return new String(chars);
    }

    /**
     * Sets the action bar background: the gradient spine by day, a dark plain spine by night. The
     * gradient's logo sits at the start edge, on the left in a left-to-right layout. Both paint the
     * logo bitmap, decoded here once per process, whichever screen the process starts with.
     */
    public static void setupWindow(Activity activity) {
        Resources res = activity.getResources();
        if (FileUtilities.iconBitmap == null)
            FileUtilities.iconBitmap = BitmapFactory.decodeResource(res, R.drawable.about_logo);
        Configuration config = res.getConfiguration();
        boolean night = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        activity.getActionBar().setBackgroundDrawable(night
                ? new ColorSpineDrawable(0xFF202124, res.getColor(R.color.accent), 0.25f)
                : new GradientSpineDrawable(res, config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR));
    }

    /**
     * Runs once per process: PDFBox's resource loader must be ready before it loads fonts. The
     * second argument is not used.
     */
    public static void handleStartup(Activity activity, Object unused) {
        if (started) return;
        started = true;
        PDFBoxResourceLoader.init(activity.getApplicationContext());
    }

    /** The about dialog: app name, version and a link to the web site. */
    public static void showAbout(BaseActivity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        SpannableString link = new SpannableString("reader-site.example");
        link.setSpan(new WebLinkSpan(activity, activity.getResources().getColor(R.color.accent)), 0,
                link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView text = new TextView(activity);
        text.setText(TextUtils.concat("v" + version + "\n\n", link));
        // Without a movement method the span would not receive clicks.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        int pad = activity.dpToPx(24);
        text.setPadding(pad, pad, pad, 0);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setView(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
