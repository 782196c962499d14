/*
 * Turns touch gestures on a PdfView into changes of its scroll, zoom and reader chrome, and in
 * annotation edit mode into text-annotation and form-field edits. Drags move the scroll directly,
 * flings hand it to the view's scroller, and double taps run a zoom animation around the tap
 * point. onDown stops any running fling or zoom, so each new touch takes control. Single taps go
 * first to the annotation layer while editing, then either open the go-to-page dialog from the
 * page-number pill or toggle the action bar. All state read and written here lives on the shared
 * view.
 */
package app.reader;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import java.util.List;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final PdfView view;

    public GestureHandler(PdfView view)
    {
        this.view = view;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        PdfView v = view;
        v.scroller.forceFinished(true);
        v.scrollAnimating = false;
        if (v.zoomAnimator != null) v.zoomAnimator.cancel();
        // Returning true matters because GestureDetector only delivers the later scroll, fling and
        // tap callbacks for a gesture whose onDown returned true.
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        PdfView v = view;
        // While a pinch is in progress the scale detector owns the motion, so the scroll is left
        // untouched.
        if (v.scaleDetector.isInProgress()) return false;
        // GestureDetector reports distance as the previous position minus the current one, so
        // dragging the finger left gives a positive dx and increases scrollX.
        v.scrollX += dx;
        v.scrollY += dy;
        // The scroll is clamped before the page-change notice and the repaint, so both see an
        // in-bounds position.
        v.clampScroll();
        v.notifyPageChanged();
        v.invalidate();
        if (v.listener != null) ((ReaderActivity) v.listener).onReaderScrolled();
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        PdfView v = view;
        if (v.scaleDetector.isInProgress()) return false;
        v.tapConsumed = true;
        // In horizontal mode a zoom under 1.02 counts as fit-to-page, the same threshold
        // ZoomEndListener uses, and a fling there turns pages instead of scrolling freely.
        if (v.horizontal && v.zoom < 1.02f) {
            v.snapToPage(vx);
            return true;
        }

        float cw = v.contentWidth * v.zoom, ch = v.contentHeight * v.zoom;
        int sx = Math.round(v.scrollX), sy = Math.round(v.scrollY);

        // A content axis that fits the viewport is pinned to its current
        // scroll.
        final int maxSx = cw > v.viewWidth ? (int) (cw - v.viewWidth) : sx;
        // Example: content 1500 wide in a 1080 view gives minSx 0 and maxSx 420, while content 900
        // wide gives minSx = maxSx = sx, so the fling cannot move that axis.
        final int maxSy = ch > v.viewHeight ? (int) (ch - v.viewHeight) : sy;
        final int minSx = cw > v.viewWidth ? 0 : sx;
        final int minSy = ch > v.viewHeight ? 0 : sy;
        // Velocities are negated because the scroll offset moves against the finger: a rightward
        // fling (vx > 0) lowers scrollX.
        v.scroller.fling(sx, sy,
                -Math.round(vx), -Math.round(vy),
                minSx, maxSx, minSy, maxSy);
        // Marks the fling as running. ViewTask skips tile requests while this is set, and onDown
        // clears it.
        v.scrollAnimating = true;
        v.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        PdfView v = view;
        // Toggles the zoom: above 1.05 it returns to 1, otherwise it goes to 2.5. For example, at
        // zoom 1.3 a double tap goes back to 1.
        float target = v.zoom > 1.05f ? 1f : 2.5f;
        float fx = e.getX(), fy = e.getY();
        // A running zoom and fling are both stopped so that only the new animation drives zoom and
        // scroll.
        if (v.zoomAnimator != null) v.zoomAnimator.cancel();
        v.scroller.forceFinished(true);
        v.zoomAnimator = ValueAnimator.ofFloat(v.zoom, target);
        v.zoomAnimator.setDuration(220);
        v.zoomAnimator.addUpdateListener(new ZoomAnimationListener(v, fx, fy));
        v.zoomAnimator.addListener(new ZoomEndListener(v));
        // GestureDetector calls onDown after onDoubleTap for the same touch, and onDown cancels
        // the zoom animator: starting it on the next loop keeps it from being cancelled at once.
        v.post(v.zoomAnimator::start);
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        PdfView v = view;

        // No listener means no reader chrome: nothing reacts to taps.
        if (v.listener == null) return true;

        // Edit-mode tap: the annotation layer takes priority.
        if (v.editing && v.layer != null) {
            // pageAt gives a negative index when the tap misses every page, and such taps fall
            // through to the chrome handling below.
            int page = v.pageAt(e.getX(), e.getY());
            if (page >= 0) {
                // The view's hitRect is filled in place by pageBounds, and the tap is then
                // normalized to 0..1 within it. For example, x 300 on a page spanning 100..500
                // gives nx 0.5.
                RectF bounds = v.hitRect;
                v.pageBounds(page, bounds);
                float nx = (e.getX() - bounds.left) / bounds.width();
                float ny = (e.getY() - bounds.top) / bounds.height();
                AnnotationManager layer = (AnnotationManager) v.layer;
                int tool = layer.tool;
                AnnotationCallback h = layer.callback;
                // Only tools 3 and 4 consume the tap here; with any other tool it falls through to
                // the chrome toggle.
                if (tool == 3) {
                    ((ReaderActivity) h).editTextAnnotation(null, page, nx, ny);
                    return true;
                }

                if (tool == 4) {
                    // The first widget within a small slop around the tap wins.
                    AnnotationTextCache hit = null;
                    AnnotationUtils fields = layer.formFields;
                    List<AnnotationTextCache> onPage = fields != null ? fields.widgetsByPage.get(page) : null;
                    if (onPage != null) {
                        PdfPageSource doc = layer.document;
                        // The 4-unit slop is converted into normalized page space. For example, on
                        // a 612-wide page slopX is about 0.0065.
                        float slopX = 4f / doc.pageWidths[page];
                        float slopY = 4f / doc.pageHeights[page];
                        for (AnnotationTextCache hf : onPage) {
                            RectF r = hf.bounds;
                            if (nx >= r.left - slopX && nx <= r.right + slopX &&
                                    ny >= r.top - slopY && ny <= r.bottom + slopY) {
                                hit = hf; break;
                            }
                        }
                    }
                    // A tap that hits no widget, or hits a read-only field, is consumed with no
                    // change.
                    if (hit == null || hit.field.readOnly) return true;
                    ReaderActivity a = (ReaderActivity) h;
                    FormField field = hit.field;

                    switch (field.type) {
                        // Type 2 toggles between the widget's on-state and "Off", using "Yes" when
                        // the widget has no onValue. For example, a value of "Yes" becomes "Off",
                        // and any other value becomes "Yes".
                        case 2: {
                            String state = hit.onValue;
                            if (state == null) state = "Yes";
                            a.annotationManager.setFieldValue(field, state.equals(field.value) ? "Off" : state);
                            return true;
                        }
                        // Type 3 always sets this widget's on-state, so tapping an already
                        // selected widget keeps it selected. A widget without an onValue does
                        // nothing.
                        case 3:
                            if (hit.onValue != null) a.annotationManager.setFieldValue(field, hit.onValue);
                            return true;
                        case 4:
                            // A field with no export values shows an empty list.
                            String[] values = field.exportValues != null ? field.exportValues : new String[0];
                            // Fall back to the values when the labels are missing or do not match.
                            String[] labels = field.displayValues != null && field.displayValues.length == values.length ? field.displayValues : values;
                            int checked = -1;
                            // checked stays -1, meaning nothing is preselected, when the value
                            // matches no entry. If values repeat, the last match wins because the
                            // loop does not break.
                            for (int i = 0; i < values.length; i++) if (values[i].equals(field.value)) checked = i;
                            // The dialog shows the labels, while the listener is given the export
                            // values at the same indices.
                            new AlertDialog.Builder(a).setTitle(R.string.choose)
                                    .setSingleChoiceItems(labels, checked, new InputChoiceListener(a, field, values, 0))
                                    .setNeutralButton(R.string.field_clear, new ResetClickListener(a, field, 0))
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                            return true;
                        default:
                            // Every other field type is edited as free text in a dialog.
                            EditText input = new EditText(a);
                            if (field.multiline) {
                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                input.setMinLines(2);
                                input.setGravity(Gravity.START | Gravity.TOP);
                            } else {
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setSingleLine(true);
                            }
                            // A maxLength of 0 or less applies no length limit.
                            if (field.maxLength > 0)
                                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.maxLength)});
                            input.setText(field.value);
                            // Puts the cursor after the existing text.
                            input.setSelection(input.getText().length());
                            // The dialog is created rather than shown so that the Done-action
                            // listener can receive it and its window can be set up before show.
                            AlertDialog dlg = new AlertDialog.Builder(a).setView(a.wrapDialogView(input))
                                    .setPositiveButton(R.string.ok, new InputChoiceListener(a, field, input, 1))
                                    .setNeutralButton(R.string.field_clear, new ResetClickListener(a, field, 1))
                                    .setNegativeButton(R.string.cancel, null)
                                    .create();

                            if (!field.multiline) {
                                // Single-line fields confirm from the keyboard's Done action.
                                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                input.setOnEditorActionListener(new EditorSubmitListener(a, field, input, dlg));
                            }

                            // Asks for the soft keyboard to be visible when the dialog opens; it
                            // is set before show so it applies on first display.
                            dlg.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dlg.show();
                            return true;
                    }
                }
            }
        }

        ReaderActivity ra;

        // The pill only takes a tap while the page number is shown and its handle is at least
        // partly visible. It opens the go-to-page dialog when a source is loaded and the go_to
        // flag is on, and otherwise toggles the action bar unless the chrome is locked.
        if (v.showNumber && v.handleAlpha() > 0f
                && v.pillRect.contains(e.getX(), e.getY()))
        {
            ra = (ReaderActivity) v.listener;

            if (ra.source != null && ra.prefs.getFlag("go_to"))
            {
                ra.showGoToPageDialog();
            }
            else if (!ra.chromeLocked)
            {
                ActionBar ab = ra.getActionBar();

                if (ab != null)
                {
                    if (ab.isShowing())
                        ab.hide();
                    else ab.show();
                }
            }
        }
        else
        {
            ra = (ReaderActivity) v.listener;

            // With the chrome locked, taps outside the pill change nothing.
            if (ra.chromeLocked)
                return true;

            ActionBar ab = ra.getActionBar();

            if (ab != null)
            {
                if (ab.isShowing())
                    ab.hide();
                else ab.show();
            }
        }

        return true;
    }
}
