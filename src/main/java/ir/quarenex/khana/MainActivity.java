/*
 * Builds the home screen in code: a button for opening a PDF, a Recent heading, and the list of
 * recent documents, with a text shown in the list's place when it is empty. onCreate creates the
 * views and keeps them in fields. onResume then calls updateRecents, which reloads the list from
 * the shared DocumentStore, so a change made elsewhere, such as turning the recents switch off,
 * shows on return. A document picked with request code 1 comes back through onActivityResult and
 * is opened in ReaderActivity.
 */
package ir.quarenex.khana;

import util.FileUtils;

import app.reader.ActionClickListener;
import app.reader.BaseActivity;
import app.reader.DimmedSpan;
import app.reader.DocumentStore;
import app.reader.FloatingButton;
import app.reader.PageListAdapter;
import app.reader.RecentItemClickListener;
import app.reader.RecentItemLongClickListener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.quarenex.khana.full.R;

import java.util.ArrayList;

/**
 * Home screen: a button to open a PDF and the list of recent documents.
 */
public final class MainActivity extends BaseActivity {

    public DocumentStore store;
    /**
     * updateRecents refills this list in place rather than replacing it, then tells the adapter to
     * refresh.
     */
    public final ArrayList recents = new ArrayList<>();
    public PageListAdapter adapter;
    public TextView recentLabel;
    public TextView emptyText;
    public ListView listView;

    public void updateRecents() {
        recents.clear();
        // With the recents flag off, the list stays empty even when entries are stored. The empty
        // text then shows recents_off instead of no_recent.
        boolean enabled = store.getFlag("recents");
        if (enabled)
            recents.addAll(store.loadRecent());
        // Exactly one of the list (with its heading) and the empty text is visible. Both have
        // weight 1, so whichever is shown takes all the leftover height.
        boolean empty = recents.isEmpty();
        recentLabel.setVisibility(empty ? View.GONE : View.VISIBLE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        emptyText.setText(enabled ? R.string.no_recent : R.string.recents_off);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            boolean persisted = false;
            try {
                // Asking for a lasting read grant lets the document be reopened later without
                // picking it again. If the grant can't be persisted, a SecurityException is thrown
                // and caught, and the persisted extra tells the reader whether the grant was kept.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                persisted = true;
            } catch (SecurityException ignored) {
            }
            startActivity(new Intent(this, ReaderActivity.class).setData(uri).putExtra("persisted", persisted));
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = DocumentStore.getInstance(this);
        String appName = getString(R.string.app_name);
        CharSequence title = appName;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null && !versionName.isEmpty()) {
                SpannableString span = new SpannableString(appName + " v" + versionName);
                // start skips the app name and the following space. For App v1.2 it is 4, so the
                // smaller, dimmed sans-serif styling covers only v1.2.
                int start = appName.length() + 1;
                span.setSpan(new RelativeSizeSpan(0.7f), start, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new TypefaceSpan("sans-serif"), start, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new DimmedSpan(), start, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = span;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        setTitle(title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        FloatingButton openButton = new FloatingButton(this, getString(R.string.open_pdf));
        openButton.setOnClickListener(new ActionClickListener(this, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The button gets 16 dp margins on three sides but only 8 dp below, which keeps it close
        // to the Recent heading.
        int margin = dpToPx(16);
        params.setMargins(margin, margin, margin, dpToPx(8));
        layout.addView(openButton, params);

        recentLabel = new TextView(this);
        recentLabel.setText(R.string.recent);
        recentLabel.setTextColor(getResources().getColor(R.color.accent));
        recentLabel.setTypeface(Typeface.DEFAULT_BOLD);
        recentLabel.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(4));
        layout.addView(recentLabel);

        listView = new ListView(this);
        adapter = new PageListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new RecentItemClickListener(this));
        listView.setOnItemLongClickListener(new RecentItemLongClickListener(this));
        // A height of 0 with weight 1 makes the list share the remaining
        // height with emptyText.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        emptyText = new TextView(this);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setTextSize(15);
        emptyText.setPadding(dpToPx(32), dpToPx(24), dpToPx(32), dpToPx(24));
        layout.addView(emptyText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        FileUtils.setupWindow(this);
        FileUtils.handleStartup(this, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 are the ones checked in onOptionsItemSelected, and the order argument puts
        // settings before about.
        menu.add(0, 1, 0, R.string.settings);
        menu.add(0, 2, 1, R.string.s_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == 2) {
            FileUtils.showAbout(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate has set up store, the views and the adapter, all of which
        // updateRecents uses.
        updateRecents();
    }
}
