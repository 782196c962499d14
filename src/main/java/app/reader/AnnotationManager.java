/*
 * Keeps one document's markup in per-page lists, together with the current tool settings, reusable
 * paints and the state of the touch gesture in progress. Annotation positions are stored as
 * fractions (0 to 1) of the page. They are multiplied by document.pageWidths and pageHeights to
 * get page units, and by the materialized rectangle to get screen pixels. During a touch,
 * moveGesture repositions whichever of activeText or activeStroke is set, extends it, or erases
 * under it. finishGesture then commits the result into the page list. Each edit pushes a reversing
 * Runnable onto undoStack and notifies the callback.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;

import ir.quarenex.khana.ReaderActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * All markup state and editing gestures for one open document: text/ink/highlight annotations,
 * form-field values, and their undo entries.
 */
public final class AnnotationManager implements AnnotationOverlay {
    /**
     * Palettes as packed ARGB ints and widths in page units; the fields below start on entries of
     * these arrays.
     */
    public static final int[] INK_COLORS = {-16777216, -15374912, -3790808, -13730510};
    public static final float[] INK_WIDTHS = {1.2f, 2.5f, 5.0f};
    public static final int[] HIGHLIGHTER_COLORS = {-3722, -5908825, -476208, -8268550};
    public static final float[] HIGHLIGHTER_WIDTHS = {8.0f, 12.0f, 18.0f};
    public static final int[] TEXT_COLORS = {-16777216, -15374912, -3790808};
    public static final float[] FONT_SIZES = {8.0f, 10.0f, 12.0f, 14.0f, 18.0f, 24.0f, 32.0f};
    /**
     * Only these tool codes are compared in this class; tool starts at TOOL_NONE.
     */
    private static final int TOOL_NONE = 0;
    private static final int TOOL_TEXT = 3;
    private static final int TOOL_ERASER = 5;

    public final PdfPageSource document;
    public final AnnotationCallback callback;
    public final float density;
    /**
     * Keyed by page index; lists are created on demand by getPageAnnotations. List order is
     * drawing order, and an emptied list stays registered.
     */
    public final SparseArray<List<Annotation>> pageAnnotations = new SparseArray<>();
    public AnnotationUtils formFields;
    /**
     * Each entry reverses one edit; push adds at the head, so the newest edit comes first.
     */
    public final ArrayDeque<Runnable> undoStack = new ArrayDeque<>();

    public int tool = TOOL_NONE;
    public int inkColor = INK_COLORS[0];
    public int highlighterColor = HIGHLIGHTER_COLORS[0];
    public int textColor = TEXT_COLORS[0];
    public float inkWidth = INK_WIDTHS[1];
    public float highlighterWidth = HIGHLIGHTER_WIDTHS[1];
    public float fontSize = 14;

    public boolean textBold;
    /**
     * Text frames are drawn only while this is set and the text tool is selected.
     */
    public boolean toolActive;
    /**
     * Shared by ink strokes and text frames, so drawAnnotation sets its colour and width before
     * every use.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint();
    /**
     * Reused for every stroke and reset before each one is built.
     */
    public final Path strokePath = new Path();
    public TextAnnotation activeText;
    public PathAnnotation activeStroke;
    /**
     * The dragged note's position when the gesture began: restored on cancel and handed to the
     * undo entry after a drag.
     */
    public float dragStartX;
    public float dragStartY;
    /**
     * Added to the finger position in moveGesture, so the note keeps the point where it was
     * grabbed under the finger.
     */
    public float dragOffsetX;
    public float dragOffsetY;
    /**
     * Becomes true once the note has travelled more than one page unit; finishGesture reads it to
     * tell a tap from a drag.
     */
    public boolean moved;
    public final RectF tempRect = new RectF();

    public AnnotationManager(PdfPageSource document, AnnotationCallback callback, float density) {
        this.document = document;
        this.callback = callback;
        this.density = density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeCap(Paint.Cap.BUTT);
        // MULTIPLY lets highlighter strokes tint the page under them rather than cover it, and BUTT
        // caps keep their ends square.
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        fillPaint.setColor(0x302196F3);
    }

    /**
     * Returns true if any page list holds an annotation or any form field differs from its loaded
     * value; registered but emptied lists count as nothing.
     */
    public boolean hasAnnotations() {
        for (int i = 0; i < pageAnnotations.size(); i++) {
            if (!pageAnnotations.valueAt(i).isEmpty()) return true;
        }
        if (formFields != null) {
            for (FormField field : formFields.fields) {
                if (field.changed) return true;
            }
        }
        return false;
    }

    /**
     * zoom is screen pixels per page unit, and materialized is the page's rectangle on screen.
     */
    public void drawAnnotation(Canvas canvas, Annotation annotation, RectF materialized, float zoom, float pageWidth) {
        if (annotation instanceof TextAnnotation) {
            TextAnnotation text = (TextAnnotation) annotation;
            // A note is skipped until layoutText has built its layout.
            if (text.layout == null) return;
            canvas.save();
            canvas.translate(materialized.left + text.computeX(pageWidth) * materialized.width(),
                    materialized.top + text.y * materialized.height());
            // Layouts are built at four pixels per page unit, so dividing by four maps them to the
            // screen. For example, a size 14 note is laid out at 56 px, and at zoom 2 it is drawn
            // at scale 0.5, giving 28 px.
            float textZoom = zoom / 4;
            canvas.scale(textZoom, textZoom);
            text.layout.draw(canvas);
            canvas.restore();
            // The frame is the note's page-unit box scaled by zoom and grown by two density units
            // on each side.
            if (toolActive && tool == TOOL_TEXT) {
                strokePaint.setColor(0x802196F3);
                strokePaint.setStrokeWidth(density);
                float left = materialized.left + text.computeX(pageWidth) * materialized.width();
                float top = materialized.top + text.y * materialized.height();
                float margin = density * 2;
                canvas.drawRect(left - margin, top - margin,
                        left + text.width * zoom + margin,
                        top + text.height * zoom + margin, strokePaint);
            }
        } else {
            // Anything that is not a text note is treated as a stroke.
            PathAnnotation stroke = (PathAnnotation) annotation;
            strokePath.reset();
            float startX = materialized.left + stroke.points[0] * materialized.width();
            float startY = materialized.top + stroke.points[1] * materialized.height();
            strokePath.moveTo(startX, startY);
            // A one-point stroke gets a 0.01 px segment, so the round cap has something to draw
            // and a tap shows a dot.
            if (stroke.pointCount == 1) {
                strokePath.lineTo(startX + 0.01f, startY);
            } else if (stroke.highlighter || stroke.pointCount == 2) {
                strokePath.lineTo(materialized.left + stroke.points[stroke.pointCount * 2 - 2] * materialized.width(),
                        materialized.top + stroke.points[stroke.pointCount * 2 - 1] * materialized.height());
            } else {
                // Each inner point is a control point and each curve ends halfway to the next
                // point; the closing lineTo then reaches the last point. With points A, B and C
                // this gives quadTo(B, midpoint of B and C) followed by lineTo(C).
                for (int i = 1; i < stroke.pointCount - 1; i++) {
                    float controlX = materialized.left + stroke.points[i * 2] * materialized.width();
                    float controlY = materialized.top + stroke.points[i * 2 + 1] * materialized.height();
                    float endX = materialized.left + stroke.points[(i + 1) * 2] * materialized.width();
                    float endY = materialized.top + stroke.points[(i + 1) * 2 + 1] * materialized.height();
                    strokePath.quadTo(controlX, controlY, (controlX + endX) / 2, (controlY + endY) / 2);
                }
                strokePath.lineTo(materialized.left + stroke.points[stroke.pointCount * 2 - 2] * materialized.width(),
                        materialized.top + stroke.points[stroke.pointCount * 2 - 1] * materialized.height());
            }

            Paint paint = stroke.highlighter ? highlightPaint : strokePaint;
            paint.setColor(stroke.color);
            // The stroke width is in page units, and the screen line never gets thinner than 1 px.
            paint.setStrokeWidth(Math.max(1, stroke.width * zoom));
            canvas.drawPath(strokePath, paint);
        }
    }

    /**
     * Removes every annotation on the page that lies under the touch; pageX and pageY are page
     * fractions. It walks the list backwards, so a removal never shifts an index still to be
     * visited. Each removal pushes an undo entry built from the list, the index and the
     * annotation.
     */
    public void eraseAt(int page, float pageX, float pageY) {
        List<Annotation> active = pageAnnotations.get(page);
        if (active == null) return;
        float width = document.pageWidths[page];
        float height = document.pageHeights[page];
        float x = pageX * width;
        float y = pageY * height;
        for (int i = active.size() - 1; i >= 0; i--) {
            Annotation annotation = active.get(i);
            boolean hit;
            if (annotation instanceof TextAnnotation) {
                TextAnnotation text = (TextAnnotation) annotation;
                // computeX returns a page fraction, while the note's width and height are already
                // in page units.
                float textX = text.computeX(width) * width;
                float textY = text.y * height;
                hit = x >= textX && x <= textX + text.width && y >= textY && y <= textY + text.height;
            } else {
                PathAnnotation stroke = (PathAnnotation) annotation;
                // The touch radius is half the stroke plus 8 page units; a 2.5 unit stroke gives
                // 9.25.
                float radius = stroke.width / 2 + 8;
                hit = false;
                for (int j = 0; j < stroke.pointCount && !hit; j++) {
                    float startX = stroke.points[j * 2] * width;
                    float startY = stroke.points[j * 2 + 1] * height;
                    // For the last point the end index is clamped to the point itself, so that
                    // segment has zero length and the point is tested alone.
                    float endX = stroke.points[Math.min(j + 1, stroke.pointCount - 1) * 2] * width;
                    float endY = stroke.points[Math.min(j + 1, stroke.pointCount - 1) * 2 + 1] * height;
                    float dx = endX - startX;
                    float dy = endY - startY;
                    float length = dx * dx + dy * dy;
                    // t is the projection onto the segment, clamped to the segment's ends. For
                    // example, segment (0,0)–(10,0) touched at (4,3) gives t 0.4 and a distance of
                    // 3.
                    float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - startX) * dx + (y - startY) * dy) / length));
                    float distanceX = x - (startX + t * dx);
                    float distanceY = y - (startY + t * dy);
                    hit = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY) <= radius;
                }
            }
            if (hit) {
                active.remove(i);
                undoStack.push(new DeferredTask(active, i, annotation, 0));
                ((ReaderActivity) callback).onAnnotationsChanged();
            }
        }
    }

    /**
     * Lays the note out at four pixels per page unit, then stores its width and height back in
     * page units.
     */
    public void layoutText(TextAnnotation annotation) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(annotation.color);
        paint.setTextSize(annotation.size * 4);
        paint.setTypeface(annotation.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        annotation.rightToLeft = AnnotationUtils.isRtlText(annotation.text);
        float width = document.pageWidths[annotation.page];
        // Wrap room is the space from x to the right edge, or to the left edge for right-to-left
        // text, minus 4 units, and at least min(page width, 60). Example: page 600 wide, x 0.9,
        // left-to-right text gives max(56, 60) = 60 units.
        float wrapWidth = Math.max((annotation.rightToLeft ? annotation.x : 1 - annotation.x) * width - 4,
                Math.min(width, 60));
        float desiredWidth = 0;
        // A limit of -1 keeps trailing empty lines, so their height is not lost.
        for (String line : annotation.text.split("\n", -1)) {
            desiredWidth = Math.max(desiredWidth, Layout.getDesiredWidth(line, paint));
        }
        // The layout is the widest line plus 2 px, capped at the wrap room converted to pixels.
        int layoutWidth = (int) Math.ceil(Math.min(desiredWidth + 2, wrapWidth * 4));
        annotation.layout = new StaticLayout(annotation.text, paint, Math.max(1, layoutWidth),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        annotation.width = annotation.layout.getWidth() / 4f;
        annotation.height = annotation.layout.getHeight() / 4f;
    }

    /**
     * Creates and registers the page's list on first use, so items added through it and undo
     * entries share the stored list.
     */
    public List<Annotation> getPageAnnotations(int page) {
        List<Annotation> active = pageAnnotations.get(page);
        if (active == null) {
            active = new ArrayList<>();
            pageAnnotations.put(page, active);
        }
        return active;
    }

    /**
     * A null or unchanged value is ignored, and no undo entry is pushed. changed records whether
     * the value differs from the loaded one, which hasAnnotations reads.
     */
    public void setFieldValue(FormField field, String value) {
        if (value == null || value.equals(field.value)) return;
        String oldValue = field.value;
        boolean oldChanged = field.changed;
        field.value = value;
        field.changed = !value.equals(field.defaultValue);
        // The entry keeps both the old value and the old changed flag, so undoing restores both.
        undoStack.push(new FieldValueChange(field, oldValue, oldChanged));
        ((ReaderActivity) callback).onAnnotationsChanged();
    }

    /**
     * Ends the touch. A text drag either reverts on cancel, opens the editor on a plain tap, or
     * commits the new place. Otherwise the current stroke is committed unless the gesture was
     * cancelled or the eraser was in use.
     */
    public void finishGesture(boolean cancelled) {
        if (activeText != null) {
            TextAnnotation annotation = activeText;
            activeText = null;
            // A cancelled drag only restores the start position and pushes no undo entry.
            if (cancelled) {
                annotation.x = dragStartX;
                annotation.y = dragStartY;
            } else if (!moved) {
                ((ReaderActivity) callback).editTextAnnotation(annotation, annotation.page, annotation.x, annotation.y);
            } else {
                // The wrap width depends on x, so the layout is rebuilt at the new place.
                layoutText(annotation);
                undoStack.push(new TextPlaceChange(this, annotation, dragStartX, dragStartY));
                ((ReaderActivity) callback).onAnnotationsChanged();
            }
            return;
        }

        PathAnnotation annotation = activeStroke;
        activeStroke = null;
        // Under the eraser, removals already happened in eraseAt and nothing is added.
        if (annotation == null || cancelled || tool == TOOL_ERASER) return;
        // A highlighter stroke under 3 page units (|dx| plus |dy|) is dropped. For example, dx 1 and dy
        // 1.5 give 2.5.
        if (annotation.highlighter) {
            float width = document.pageWidths[annotation.page];
            float height = document.pageHeights[annotation.page];
            if (Math.abs(annotation.points[2] - annotation.points[0]) * width +
                    Math.abs(annotation.points[3] - annotation.points[1]) * height < 3) return;
        }

        // The stroke joins the list only now, and its undo entry removes it from that same list.
        List<Annotation> active = getPageAnnotations(annotation.page);
        active.add(annotation);
        undoStack.push(new ListRemoveRunnable(active, annotation, 0));
        ((ReaderActivity) callback).onAnnotationsChanged();
    }

    /**
     * pageX and pageY are page fractions.
     */
    public void moveGesture(float pageX, float pageY) {
        if (activeText != null) {
            pageX += dragOffsetX;
            pageY += dragOffsetY;
            // Movement is measured in page units against the note's current position; once set,
            // moved is not cleared here.
            if (Math.abs(pageX - activeText.x) * document.pageWidths[activeText.page] > 1 ||
                    Math.abs(pageY - activeText.y) * document.pageHeights[activeText.page] > 1) {
                moved = true;
            }
            // The note is kept within the page fractions 0 to 1.
            activeText.x = Math.max(0, Math.min(1, pageX));
            activeText.y = Math.max(0, Math.min(1, pageY));
            return;
        }

        if (activeStroke == null) return;
        // Under the eraser, activeStroke is used only for its page.
        if (tool == TOOL_ERASER) {
            eraseAt(activeStroke.page, pageX, pageY);
            return;
        }

        float width = document.pageWidths[activeStroke.page];
        float height = document.pageHeights[activeStroke.page];
        if (activeStroke.highlighter) {
            float dx = (pageX - activeStroke.points[0]) * width;
            float dy = (pageY - activeStroke.points[1]) * height;
            // Snaps level when the vertical travel is under a fifth of the horizontal. With dx 100
            // and dy 15, 15 is less than 20, so y stays at the start.
            if (Math.abs(dy) < Math.abs(dx) * 0.2f) pageY = activeStroke.points[1];
            activeStroke.points[2] = pageX;
            activeStroke.points[3] = pageY;
        } else {
            float lastX = activeStroke.points[activeStroke.pointCount * 2 - 2];
            float lastY = activeStroke.points[activeStroke.pointCount * 2 - 1];
            // A new point is taken only after moving more than 0.6 page units (|dx| plus |dy|)
            // from the last one, which limits the point count.
            if (Math.abs(pageX - lastX) * width + Math.abs(pageY - lastY) * height > 0.6f) {
                activeStroke.addPoint(pageX, pageY);
            }
        }
    }
}
