/*
 * Link span that opens a fixed web address through ACTION_VIEW; when no app can handle it, the
 * address is shown in a long toast instead.
 */
package app.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

public final class WebLinkSpan extends ClickableSpan {

    public final BaseActivity host;
    public final int linkColor;

    public WebLinkSpan(BaseActivity activity, int color) {
        host = activity;
        linkColor = color;
    }

    @Override
    public void onClick(View widget) {
        Activity a = host;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader-site.example/")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, "https://reader-site.example/", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without a call to super only the colour is set, so the default link underline is not
     * applied.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(linkColor);
    }
}
