package app.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnnotationUtils {
    /**
     * Takes the number before "Tf" in a field's style string. Only the first match is used.
     */
    public static final Pattern FONT_SIZE_PATTERN = Pattern.compile("([0-9.]+)\\s+Tf");
    public final ArrayList<FormField> annotations = new ArrayList<>();
    public final SparseArray<List<AnnotationTextCache>> annotationsByPage = new SparseArray<>();

    /**
     * The layout is reused only while text, size (in quarter steps), inner width and colour all
     * match the key stored in caches. Any change rebuilds and replaces it.
     */
    public static void drawText(Canvas canvas, String text, RectF bounds, float fontSize, int align,
            boolean multiline, AnnotationTextCache caches) {
        if (text == null || text.isEmpty()) return;

        // For bounds 200 x 20 and size 10, padding is 1.6 + 1 = 2.6, and the inner width is 194.
        float padding = Math.min(bounds.width(), bounds.height()) * 0.08f + fontSize * 0.1f;
        int width = Math.max(1, (int) (bounds.width() - padding * 2));
        String key = text + '|' + Math.round(fontSize * 4) + '|' + width + '|' + Color.BLACK;
        StaticLayout layout = null;
        if (caches != null && key.equals(caches.layoutKey)) {
            layout = caches.layout;
        }

        if (layout == null) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            boolean rightToLeft = isRtlText(text);

            // Align 1 centres the text. Align 2 puts it on the trailing side, which for RTL text
            // is already ALIGN_NORMAL.
            Layout.Alignment alignment = align == 1 ? Layout.Alignment.ALIGN_CENTER :
                    align == 2 ? rightToLeft ? Layout.Alignment.ALIGN_NORMAL :
                            Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;

            // Single-line text has its newlines flattened to spaces and is cut with an ellipsis to
            // the inner width.
            CharSequence content = multiline ? text :
                    TextUtils.ellipsize(text.replace('\n', ' '), paint, width, TextUtils.TruncateAt.END);
            layout = new StaticLayout(content, paint, width, alignment, 1, 0, false);
            if (caches != null) {
                caches.layout = layout;
                caches.layoutKey = key;
            }
        }

        canvas.save();
        canvas.clipRect(bounds);
        // Multiline text starts below the top padding; single-line text is centred vertically.
        float top = multiline ? bounds.top + padding : bounds.centerY() - layout.getHeight() / 2f;
        canvas.translate(bounds.left + padding, top);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The first strong directional character decides the direction. With none, the text counts as
     * left-to-right.
     */
    public static boolean isRtlText(CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            byte direction = Character.getDirectionality(text.charAt(index));
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
            if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
        }
        return false;
    }

    /**
     * An explicit size wins. Otherwise multiline text is capped at 11, and single-line text is 68%
     * of the height clamped to 4..12. Height 10 gives 6.8, and height 30 gives 12.
     */
    public static float fontSizeOf(FormField field, float height) {
        if (field.fontSizeOverride > 0) return field.fontSizeOverride;
        return field.multiline ? Math.min(11, height * 0.7f) : Math.max(4, Math.min(12, height * 0.68f));
    }

    /**
     * Returns the first key other than "Off", or null when there is none.
     */
    public static String getOnValue(K.e_2 widget) {
        A.r_2 field = widget.b();
        if (field == null) return null;
        A.r_2 parent = field.c();
        if (parent == null || parent.f instanceof p.q_2) return null;
        for (p.j_2 key : (Set<p.j_2>) parent.e().f.keySet()) {
            if (!"Off".equals(key.f)) return key.f;
        }
        return null;
    }

    /** Reads the document's form fields and places each of their widgets on its page. */
    public static AnnotationUtils parseAnnotations(u.a_2 document) {
        AnnotationUtils result = new AnnotationUtils();
        u.b_2 acroForm = document.c();
        DocumentStore docStore = new DocumentStore(8, false);
        docStore.storage = acroForm.f;
        M.b_2 fieldTree = acroForm.a(docStore);
        if (fieldTree == null) return result;

        SparseArray<PageMatrix> pageMatrices = new SparseArray<>();
        // This map is built at most once, and only when a widget's own page reference fails to
        // resolve. It matches widgets by identity.
        IdentityHashMap<Object, Integer> pageByWidget = null;
        M.i_2 iterator = new M.i_2(fieldTree);
        while (iterator.hasNext()) {
            M.h_2 node = (M.h_2) iterator.next();
            if (!(node instanceof M.o_2)) continue;
            FormField field = new FormField();

            if (node instanceof M.p_2) {
                M.p_2 textField = (M.p_2) node;
                field.type = 1;
                field.multiline = textField.g.v(p.j_2.R0, 4096);
                field.maxLength = textField.g.x(p.j_2.T1, null, -1);
                String value = textField.h();
                field.value = value != null ? value : "";
            } else if (node instanceof M.d_2) {
                field.type = 2;
                String value = ((M.d_2) node).i();
                field.value = value != null ? value : "";
            } else if (node instanceof M.m) {
                field.type = 3;
                String value = ((M.m) node).i();
                field.value = value != null ? value : "";
            } else if (node instanceof M.e_2) {
                M.e_2 choice = (M.e_2) node;
                field.type = 4;
                field.exportValues = (String[]) A.l_2.z(1, choice.g.s(p.j_2.n2)).toArray(new String[0]);
                field.options = (String[]) A.l_2.z(0, choice.g.s(p.j_2.n2)).toArray(new String[0]);
                List<String> selected = choice.h();
                String value = !selected.isEmpty() ? selected.get(0) : null;
                field.value = value != null ? value : "";
                field.multiline = !(choice instanceof M.f_2);
            } else {
                continue;
            }

            if (node instanceof M.q_2) {
                M.q_2 appearance = (M.q_2) node;
                field.flags = appearance.f();
                String style = appearance.e();
                if (style == null) style = "";
                Matcher matcher = FONT_SIZE_PATTERN.matcher(style);
                if (matcher.find()) {
                    try {
                        field.fontSizeOverride = Float.parseFloat(matcher.group(1));
                    } catch (NumberFormatException ignored) {}
                }
            }

            field.name = node.a();
            field.readOnly = node.g.v(p.j_2.R0, 1);
            // This must come after the value is read, so checked later means "changed since load".
            field.defaultValue = field.value;

            for (K.e_2 widget : (ArrayList<K.e_2>) ((M.o_2) node).c()) {
                p.d_2 widgetDict = widget.e;
                p.b_2 pageObj = widgetDict.s(p.j_2.q2);
                u.c_2 pageLayout = pageObj instanceof p.d_2 ? new u.c_2((p.d_2) pageObj) : null;
                int pageIndex = -1;
                if (pageLayout != null) {
                    u.g_2 lookup = document.c().b();
                    u.f_2 finder = new u.f_2(pageLayout);
                    if (u.g_2.a(finder, lookup.e)) {
                        pageIndex = finder.b;
                    }
                }

                if (pageIndex < 0) {
                    // Fall back to finding the page whose annotations hold this widget
                    if (pageByWidget == null) {
                        pageByWidget = new IdentityHashMap<>();
                        u.g_2 lookup = document.c().b();
                        int totalPages = lookup.e.x(p.j_2.i0, null, 0);
                        for (int index = 0; index < totalPages; index++) {
                            try {
                                for (K.a_2 entry : (ArrayList<K.a_2>) document.g(index).b().f) {
                                    pageByWidget.put(entry.e, index);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    Integer indexRef = pageByWidget.get(widgetDict);
                    if (indexRef != null) pageIndex = indexRef;
                }

                v.g_2 bbox = widget.d();
                // kids keeps exactly one entry per widget, in widget order. Unplaced widgets hold
                // null.
                if (pageIndex < 0 || bbox == null) {
                    field.kids.add(null);
                    continue;
                }

                // One matrix per page, shared by all widgets on it.
                PageMatrix matrix = pageMatrices.get(pageIndex);
                if (matrix == null) {
                    matrix = new PageMatrix(document.g(pageIndex));
                    pageMatrices.put(pageIndex, matrix);
                }
                AnnotationTextCache cache = new AnnotationTextCache();
                cache.field = field;
                cache.pageIndex = pageIndex;
                float[] first = matrix.toPageCoords(bbox.b(), bbox.c());
                float[] second = matrix.toPageCoords(bbox.d(), bbox.e());
                // The corners are sorted so the bounds stay ordered however the matrix flips the
                // axes.
                cache.bounds.set(Math.min(first[0], second[0]), Math.min(first[1], second[1]),
                        Math.max(first[0], second[0]), Math.max(first[1], second[1]));
                cache.text = getOnValue(widget);
                field.kids.add(cache);

                List<AnnotationTextCache> pageCaches = result.annotationsByPage.get(pageIndex);
                if (pageCaches == null) {
                    pageCaches = new ArrayList<>();
                    result.annotationsByPage.put(pageIndex, pageCaches);
                }
                pageCaches.add(cache);
            }
            result.annotations.add(field);
        }
        return result;
    }
}
