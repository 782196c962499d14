/*
 * Caches one recent-document row's child views; it is kept as the row's tag.
 */
package app.reader;

import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public ImageView removeButton;
    public TextView subtitleView;
    public TextView titleView;
}
