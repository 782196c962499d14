/*
 * Builds a two-row annotation toolbar: the bottom row holds one button per tool id in the given
 * menu, and the top row holds colour swatches and then width dots. The top row is shown only while
 * tool 1 (highlight) or 2 (pen) is active. All state lives in the shared AnnotationManager. Each
 * button carries a ToolbarClickListener or SizeClickListener, which either changes that state and
 * calls rebuild or passes a tool to the reader activity. rebuild discards and recreates every
 * child view, so the views mirror the current tool, colour and width.
 */
package app.reader;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

/** 注解工具栏：上排为颜色 / 粗细选项（仅画笔与高亮工具显示），下排为工具按钮。 */
public final class AnnotationToolbar extends LinearLayout {
    /**
     * Shared with the click listeners, which write colour and width here; rebuild reads tool,
     * inkColor, highlighterColor, inkWidth and highlighterWidth from it.
     */
    public final AnnotationManager state;
    /**
     * Tool ids in display order; each one indexes iconIds and labelIds, so it must lie between 0
     * and 5.
     */
    public final int[] tools;
    public final PageRef controller;
    public final float density;
    public final int accentColor, inactiveColor;
    public final LinearLayout toolRow;
    public final LinearLayout optionRow;
    public final HorizontalScrollView scroller;
    public static final int[] iconIds = {0, R.drawable.ic_highlight, R.drawable.ic_edit, R.drawable.ic_text, R.drawable.ic_form, R.drawable.ic_eraser};
    public static final int[] labelIds = {0, R.string.t_highlight, R.string.t_pen, R.string.t_text, R.string.t_form, R.string.t_eraser};

    public AnnotationToolbar(ReaderActivity a, AnnotationManager state, boolean dark, int[] menu, PageRef ctrl) {
        super(a);
        this.state = state; this.tools = menu; this.controller = ctrl;
        density = a.getResources().getDisplayMetrics().density;
        accentColor = a.getResources().getColor(R.color.accent);
        inactiveColor = dark ? 0xFFCDBAB3 : 0xFF6B5A55;
        setOrientation(VERTICAL);
        setBackgroundColor(dark ? 0xFF2A140D : 0xFFFFFFFF);
        setElevation(8 * density);
        // Being clickable, the toolbar consumes taps on its empty areas instead of letting them
        // reach views underneath.
        setClickable(true);
        // Row 1: color / width options (scrollable).
        scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        optionRow = new LinearLayout(a);
        optionRow.setOrientation(HORIZONTAL);
        optionRow.setGravity(Gravity.CENTER_VERTICAL);
        optionRow.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), 0);
        scroller.addView(optionRow);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Row 2: tool buttons.
        toolRow = new LinearLayout(a);
        toolRow.setOrientation(HORIZONTAL);
        toolRow.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        addView(toolRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Called last because rebuild needs toolRow, optionRow and scroller to exist.
        rebuild();
    }

    /**
     * Rounds to the nearest pixel, e.g. 12 dp at density 2.75 gives 33 px.
     */
    public final int dpToPx(float d) { return Math.round(d * density); }

    /**
     * Rebuilds both rows from scratch on each call. The tool row is done first, so the early
     * return for other tools still refreshes it.
     */
    public final void rebuild() {
        toolRow.removeAllViews();
        for (int id : tools) {
            boolean selected = state.tool == id;
            LinearLayout b = new LinearLayout(getContext());
            b.setOrientation(VERTICAL);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, dpToPx(6), 0, dpToPx(6));
            // shape: the selected button gets a soft accent background
            GradientDrawable sel = new GradientDrawable();
            sel.setCornerRadius(dpToPx(10));
            // Keeps the accent's RGB and replaces its alpha with 0x24 (36 of 255, about 14 %
            // opacity); unselected buttons get a fully transparent fill.
            sel.setColor(selected ? (accentColor & 0x00FFFFFF) | 0x24000000 : 0x00000000);
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(dpToPx(10));
            mask.setColor(0xFFFFFFFF);
            // The ripple draws over sel as its content and is clipped to the opaque rounded mask,
            // so touch feedback stays inside the 10 dp corners.
            RippleDrawable rip = new RippleDrawable(
                    ColorStateList.valueOf((accentColor & 0x00FFFFFF) | 0x33000000),
                    sel, mask);
            b.setBackground(rip);
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(iconIds[id]);
            iv.setColorFilter(selected ? accentColor : inactiveColor);
            b.addView(iv, new LayoutParams(dpToPx(24), dpToPx(24)));
            TextView lab = new TextView(getContext());
            lab.setText(labelIds[id]);
            lab.setTextSize(11.5f);
            lab.setTextColor(selected ? accentColor : inactiveColor);
            lab.setGravity(Gravity.CENTER);
            b.addView(lab);
            b.setContentDescription(getContext().getString(labelIds[id]));
            // Kind 0 sends the tool id to the controller's owner activity rather than changing
            // state here.
            b.setOnClickListener(new ToolbarClickListener(this, id, 0));
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            toolRow.addView(b, lp);
        }
        // Option row: color swatches + width selector, shown only while the pen or highlight tool is active.
        optionRow.removeAllViews();
        boolean inkTool = state.tool == 2;
        boolean highlightTool = state.tool == 1;
        boolean showColors = inkTool || highlightTool;
        scroller.setVisibility(showColors ? VISIBLE : GONE);
        // For any other tool the options row is hidden and left empty.
        if (!showColors) return;
        int[] colors = inkTool ? AnnotationManager.INK_COLORS : AnnotationManager.HIGHLIGHTER_COLORS;
        float[] widths = inkTool ? AnnotationManager.INK_WIDTHS : AnnotationManager.HIGHLIGHTER_WIDTHS;
        // Colour and width options follow the active tool: pen uses the ink lists and values,
        // highlight uses the highlighter ones.
        int currentColor = inkTool ? state.inkColor : state.highlighterColor;
        // build swatches
        for (int c : colors) {
            final int color = c;
            // Exact int comparison: a swatch is marked only when the stored colour equals it bit
            // for bit, alpha included.
            boolean cur = c == currentColor;
            FrameLayout swatch = new FrameLayout(getContext());
            View circle = new View(getContext());
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(color);
            gd.setStroke(dpToPx(cur ? 3 : 1), cur ? accentColor : 0x40000000);
            circle.setBackground(gd);
            swatch.addView(circle, new FrameLayout.LayoutParams(dpToPx(28), dpToPx(28), Gravity.CENTER));
            swatch.setOnClickListener(new ToolbarClickListener(this, color, 1));
            swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
            optionRow.addView(swatch, lp);
        }
        // separator
        View sep = new View(getContext());
        optionRow.addView(sep, new LinearLayout.LayoutParams(dpToPx(18), 1));
        // width dots
        float currentW = inkTool ? state.inkWidth : state.highlighterWidth;
        for (int i = 0; i < widths.length; i++) {
            final float v = widths[i];
            // Float equality, so the ring appears only when the stored width is exactly one of the
            // array values.
            boolean cur = v == currentW;
            FrameLayout dot = new FrameLayout(getContext());
            // outer ring marks the selected width
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(cur ? 0x00000000 : 0x00000000);
            if (cur) bg.setStroke(dpToPx(2), accentColor);
            dot.setBackground(bg);
            View inner = new View(getContext());
            GradientDrawable ind = new GradientDrawable();
            ind.setShape(GradientDrawable.OVAL);
            // The inner dot takes the current colour; pure white 0xFFFFFFFF is drawn as grey
            // 0xFF888888 instead.
            ind.setColor(currentColor == 0xFFFFFFFF ? 0xFF888888 : currentColor);
            ind.setStroke(dpToPx(1), 0x40000000);
            inner.setBackground(ind);
            // dot size grows with the position in the list
            float sz = i * 6 + 8;
            dot.addView(inner, new FrameLayout.LayoutParams(dpToPx(sz), dpToPx(sz), Gravity.CENTER));
            dot.setOnClickListener(new SizeClickListener(this, v));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
            lp.setMargins(dpToPx(3), dpToPx(2), dpToPx(3), dpToPx(2));
            optionRow.addView(dot, lp);
        }
    }
}
