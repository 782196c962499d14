/*
 * Applies the stored language and night setting to each subclass's context before it is created.
 * onCreate snapshots both values, and onResume recreates the activity when either stored value has
 * changed, so attachBaseContext runs again with the new values.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

/** Activity 基类：按设置套用语言、布局方向与夜间模式；设置变化后在 onResume 里重建。 */
public abstract class BaseActivity extends Activity {
    /**
     * Snapshots set in onCreate and compared in onResume; they are null until onCreate runs.
     */
    public String language;
    public String nightTheme;

    public final int dpToPx(float d) {
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the locale from the "lang" preference (default "fa") and sets both locale and layout
     * direction from it.
     */
    @Override public final void attachBaseContext(Context base) {
        DocumentStore p = DocumentStore.getInstance(base);
        Locale l = new Locale(((SharedPreferences) p.storage).getString("lang", "fa"));
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.setLocale(l);
        c.setLayoutDirection(l);
        // 夜间模式：直接改写 uiMode 的夜间位；其他取值保持系统设置。
        String n = ((SharedPreferences) p.storage).getString("night", "off");
        int ui = "on".equals(n) ? Configuration.UI_MODE_NIGHT_YES
               : "off".equals(n)  ? Configuration.UI_MODE_NIGHT_NO : 0;
        // Only the night bits change. With "on", uiMode keeps its other bits and gains
        // UI_MODE_NIGHT_YES; a value other than "on" or "off" leaves the system's night bits as
        // they are.
        if (ui != 0) c.uiMode = (c.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | ui;
        super.attachBaseContext(base.createConfigurationContext(c));
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        language = ((SharedPreferences) DocumentStore.getInstance(this).storage).getString("lang", "fa");
        nightTheme = ((SharedPreferences) DocumentStore.getInstance(this).storage).getString("night", "off");
        getWindow().getDecorView().setLayoutDirection(
                "fa".equals(((SharedPreferences) DocumentStore.getInstance(this).storage).getString("lang", "fa")) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    @Override public void onResume() {
        super.onResume();
        DocumentStore p = DocumentStore.getInstance(this);
        if (!language.equals(((SharedPreferences) p.storage).getString("lang", "fa")) || !nightTheme.equals(((SharedPreferences) p.storage).getString("night", "off"))) recreate();
    }
}
