package app.reader;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import util.FileUtils;

/**
 * Stores a settings switch as the flag key. Only the recents switch has a callback (index 4): it
 * also runs the cache sweep, so the copies kept for recents go once recents is off.
 */
public final class SettingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final BaseActivity activity;
    public final String key;
    public final PageRef callback;

    public SettingSwitchListener(BaseActivity activity, String key, PageRef callback) {
        this.activity = activity;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        ((SharedPreferences) DocumentStore.getInstance(activity).storage).edit()
                .putBoolean(key, checked).apply();
        if (callback != null && callback.index == 4) FileUtils.sweepCache(activity, null);
    }
}
