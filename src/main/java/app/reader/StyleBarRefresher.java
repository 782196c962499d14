/*
 * Rebuilds the three rows of the text style picker from shared one-element selection arrays:
 * font-size chips, color swatches and a bold toggle. Views are removed and recreated on each run
 * rather than updated in place, and the selected entry in each row gets the accent highlight.
 * Every chip and swatch listener writes into the array this method reads and then runs
 * sizeCallbacks[0], so the owner can trigger a rebuild that moves the highlight. The run ends by
 * setting the input's typeface to match the bold flag.
 */
package app.reader;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.FileUtils;
import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

/** Implements {@link Runnable}. */
public final class StyleBarRefresher implements Runnable {
    public final ReaderActivity activity;
    public final LinearLayout sizeRow;
    public final float[] selectedSize;
    public final Runnable[] sizeCallbacks;
    public final LinearLayout colorRow;
    public final int[] selectedColor;
    public final LinearLayout styleRow;
    public final boolean[] boldFlag;
    public final EditText input;

    public StyleBarRefresher(ReaderActivity activity, LinearLayout sizeRow, float[] selectedSize,
            Runnable[] sizeCallbacks, LinearLayout colorRow, int[] selectedColor,
            LinearLayout styleRow, boolean[] boldFlag, EditText input) {
        this.activity = activity;
        this.sizeRow = sizeRow;
        this.selectedSize = selectedSize;
        this.sizeCallbacks = sizeCallbacks;
        this.colorRow = colorRow;
        this.selectedColor = selectedColor;
        this.styleRow = styleRow;
        this.boldFlag = boldFlag;
        this.input = input;
    }

    @Override
    public final void run() {
        ReaderActivity activity = this.activity;
        ViewGroup sizeRow = this.sizeRow;
        // Clearing first makes repeated runs replace the chips instead of appending duplicates.
        sizeRow.removeAllViews();
        float[] fs = AnnotationManager.FONT_SIZES;
        int sizeIndex = 0;
        Runnable[] sizeCallbacks;
        while (true) {
            sizeCallbacks = this.sizeCallbacks;
            // Exactly seven size chips are built, so FONT_SIZES must have at least seven entries.
            if (sizeIndex >= 7) {
                break;
            }
            float size = fs[sizeIndex];
            int round = Math.round(size);
            // The language preference is read again on each iteration. A missing key counts as
            // "fa", so digits are localized by default.
            boolean farsi = "fa".equals(((SharedPreferences) DocumentStore.getInstance(activity).storage)
                    .getString("lang", "fa"));
            String s = FileUtils.localizeDigits(String.valueOf(round), farsi);
            float[] selectedSize = this.selectedSize;
            int isSelected;
            // This is exact float equality, so a size counts as selected only if it was set from
            // the same FONT_SIZES value, as SizeSelectListener does.
            if (size == selectedSize[0]) {
                isSelected = 1;
            } else {
                isSelected = 0;
            }
            TextView view = new TextView(activity);
            view.setText(s);
            view.setTextSize(14.0F);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            int color = activity.getResources().getColor(R.color.accent);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(activity.dpToPx(18.0F));
            // Selected chips get the accent color as their outline; the others get a fixed stroke
            // color.
            drawable.setStroke(activity.dpToPx(1.5F), isSelected != 0 ? color : 1082163328);
            // The selected fill keeps the accent's RGB and replaces its alpha with 0x22 for a
            // faint tint. For example, 0xFF2196F3 gives 0x222196F3. Unselected chips get 0, which
            // is fully transparent.
            drawable.setColor(isSelected != 0 ? color & 0xffffff | 0x22000000 : 0);
            view.setBackground(drawable);
            // Zero width with weight 1 splits the row evenly among the seven chips.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, activity.dpToPx(36.0F), 1.0F);
            params.setMarginStart(activity.dpToPx(3.0F));
            params.setMarginEnd(activity.dpToPx(3.0F));
            view.setLayoutParams(params);
            // Each chip captures its own size value, while all chips share the selection array and
            // the callbacks.
            view.setOnClickListener(new SizeSelectListener(selectedSize, size, sizeCallbacks));
            sizeRow.addView(view);
            sizeIndex++;
        }
        ViewGroup colorRow = this.colorRow;
        // Cleared for the same reason as the size row, so swatches are not duplicated.
        colorRow.removeAllViews();
        int[] colors = AnnotationManager.TEXT_COLORS;
        // Only the first three TEXT_COLORS get swatches; the array must have at least three.
        for (int j = 0; j < 3; j++) {
            int swatchColor = colors[j];
            int[] selectedColor = this.selectedColor;
            int isSelected;
            if (swatchColor == selectedColor[0]) {
                isSelected = 1;
            } else {
                isSelected = 0;
            }
            View swatch = new View(activity);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(swatchColor);
            // A selected swatch gets a thicker accent ring, 3 dp instead of 1 dp.
            drawable.setStroke(activity.dpToPx(isSelected != 0 ? 3.0F : 1.0F),
                    isSelected != 0 ? activity.getResources().getColor(R.color.accent) : 1082163328);
            swatch.setBackground(drawable);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(activity.dpToPx(30.0F), activity.dpToPx(30.0F));
            params.setMarginEnd(activity.dpToPx(12.0F));
            swatch.setLayoutParams(params);
            // Swatches reuse sizeCallbacks, so a color change runs the same callback slot as a
            // size change.
            swatch.setOnClickListener(new ColorSelectListener(selectedColor, swatchColor, sizeCallbacks));
            colorRow.addView(swatch);
        }
        ViewGroup styleRow = this.styleRow;
        styleRow.removeAllViews();
        String string = activity.getString(R.string.text_bold);
        boolean[] boldFlag = this.boldFlag;
        boolean bold = boldFlag[0];
        TextView view = new TextView(activity);
        view.setText(string);
        view.setTextSize(14.0F);
        view.setPadding(activity.dpToPx(14.0F), activity.dpToPx(6.0F), activity.dpToPx(14.0F), activity.dpToPx(6.0F));
        int color = activity.getResources().getColor(R.color.accent);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(activity.dpToPx(16.0F));
        // The toggle uses the same selected and unselected stroke and tint as the size chips.
        drawable.setStroke(activity.dpToPx(1.5F), bold ? color : 1082163328);
        drawable.setColor(bold ? color & 0xffffff | 0x22000000 : 0);
        view.setBackground(drawable);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(activity.dpToPx(8.0F));
        view.setLayoutParams(params);
        // The toggle's label is drawn bold whatever the current state.
        Typeface typeface = Typeface.DEFAULT_BOLD;
        view.setTypeface(typeface);
        // Passes the shared bold array and the same callbacks to ButtonClickListener with kind 1.
        view.setOnClickListener(new ButtonClickListener(boldFlag, sizeCallbacks, 1));
        styleRow.addView(view);
        // The input previews the chosen weight, so the typed text shows bold only while the flag
        // is set.
        Typeface inputTypeface = !boldFlag[0] ? Typeface.DEFAULT : typeface;
        input.setTypeface(inputTypeface);
    }
}
