package app.reader;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.ReaderActivity;

/**
 * Opens the tapped recent entry in ReaderActivity. Its uri lasts (a persisted grant or a cached
 * copy), so it goes as persisted, with the entry's key.
 */
public final class RecentItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public RecentItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecentEntry entry = (RecentEntry) activity.recents.get(position);
        activity.startActivity(new Intent(activity, ReaderActivity.class)
                .setData(Uri.parse(entry.uri))
                .putExtra("key", entry.key)
                .putExtra("persisted", true));
    }
}
