/*
 * Bridges form fields and markup between the screen and a PDFBox document. parseAnnotations walks
 * the form's field tree into FormField records and files each widget's bounds under its page index
 * in widgetsByPage. drawText paints a field's text into such bounds and reuses the layout stored
 * in the widget's cache. saveDocument goes the other way. It maps the manager's page-fraction
 * strokes and notes through each page's PageMatrix into user space as ink and free-text
 * annotations, writes back changed field values, optionally inverts the pages, then saves and
 * closes the document.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.PDAppearanceContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.graphics.blend.BlendMode;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDChoice;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDComboBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDVariableText;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnnotationUtils {
    /**
     * Captures the size operand before Tf in a default appearance string, such as 10 in "/Helv 10
     * Tf 0 g"; a size of 0 leaves the height-based size in fontSizeOf.
     */
    public static final Pattern FONT_SIZE_PATTERN = Pattern.compile("([0-9.]+)\\s+Tf");
    /**
     * Fields in field-tree order; widgetsByPage lists each page's placed widgets.
     */
    public final ArrayList<FormField> fields = new ArrayList<>();
    public final SparseArray<List<AnnotationTextCache>> widgetsByPage = new SparseArray<>();

    /**
     * Padding is 8% of the shorter side plus 10% of the font size. For example, bounds of 200×20
     * at size 10 give 2.6 padding and a layout 194 px wide.
     */
    public static void drawText(Canvas canvas, String text, RectF bounds, float fontSize, int align,
            boolean multiline, AnnotationTextCache caches) {
        if (text == null || text.isEmpty()) return;

        float padding = Math.min(bounds.width(), bounds.height()) * 0.08f + fontSize * 0.1f;
        int width = Math.max(1, (int) (bounds.width() - padding * 2));
        // Any change of text, size in quarter steps, or width gives a new key and a rebuilt
        // layout.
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

            // Right quadding maps to the opposite side for left-to-right text but to normal for
            // right-to-left text, whose normal side is already the right.
            Layout.Alignment alignment = align == PDVariableText.QUADDING_CENTERED ? Layout.Alignment.ALIGN_CENTER :
                    align == PDVariableText.QUADDING_RIGHT ? rightToLeft ? Layout.Alignment.ALIGN_NORMAL :
                            Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;

            // Single-line text has its newlines flattened and is cut to the width with an
            // ellipsis.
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
        // Multiline text starts at the top padding; single-line text is centred vertically.
        float top = multiline ? bounds.top + padding : bounds.centerY() - layout.getHeight() / 2f;
        canvas.translate(bounds.left + padding, top);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The first strongly directional character decides; digits and spaces are skipped, and text
     * without one counts as left-to-right.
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
     * A positive size from the default appearance wins. Otherwise multiline text uses min(11,
     * 0.7·height), and single-line text uses 0.68·height clamped to 4–12, so height 20 gives 12
     * and height 5 gives 4.
     */
    public static float fontSizeOf(FormField field, float height) {
        if (field.fontSizeOverride > 0) return field.fontSizeOverride;
        return field.multiline ? Math.min(11, height * 0.7f) : Math.max(4, Math.min(12, height * 0.68f));
    }

    /**
     * Returns the first appearance state other than Off. It returns null when the widget has no
     * appearance or its normal appearance is a single stream without states.
     */
    public static String getOnValue(PDAnnotationWidget widget) {
        PDAppearanceDictionary field = widget.getAppearance();
        if (field == null) return null;
        PDAppearanceEntry parent = field.getNormalAppearance();
        if (parent == null || parent.getCOSObject() instanceof COSStream) return null;
        for (COSName key : (Set<COSName>) parent.getSubDictionary().keySet()) {
            if (!"Off".equals(key.getName())) return key.getName();
        }
        return null;
    }

    /** Reads the document's form fields and places each of their widgets on its page. */
    public static AnnotationUtils parseAnnotations(PDDocument document) {
        AnnotationUtils result = new AnnotationUtils();
        // Without an interactive form the result stays empty.
        PDDocumentCatalog acroForm = document.getDocumentCatalog();
        PDAcroForm fieldTree = acroForm.getAcroForm(null);
        if (fieldTree == null) return result;

        // Page matrices are built once per page. pageByWidget is built only when some widget's /P
        // entry does not resolve to a page.
        SparseArray<PageMatrix> pageMatrices = new SparseArray<>();
        IdentityHashMap<Object, Integer> pageByWidget = null;
        Iterator<PDField> iterator = fieldTree.getFieldIterator();
        while (iterator.hasNext()) {
            PDField node = (PDField) iterator.next();
            // Only terminal fields carry values and widgets.
            if (!(node instanceof PDTerminalField)) continue;
            FormField field = new FormField();

            // Type codes: 1 text, 2 check box, 3 radio, 4 choice. Any other terminal field, such
            // as a push button or a signature, is skipped.
            if (node instanceof PDTextField) {
                PDTextField textField = (PDTextField) node;
                field.type = 1;
                // Flag bit 4096 of Ff marks a multiline text field; MaxLen reads as -1 when
                // absent.
                field.multiline = textField.getCOSObject().getFlag(COSName.FF, 4096);
                field.maxLength = textField.getCOSObject().getInt(COSName.MAX_LEN, -1);
                String value = textField.getValue();
                field.value = value != null ? value : "";
            } else if (node instanceof PDCheckBox) {
                field.type = 2;
                String value = ((PDCheckBox) node).getValue();
                field.value = value != null ? value : "";
            } else if (node instanceof PDRadioButton) {
                field.type = 3;
                String value = ((PDRadioButton) node).getValue();
                field.value = value != null ? value : "";
            } else if (node instanceof PDChoice) {
                PDChoice choice = (PDChoice) node;
                field.type = 4;
                field.displayValues = choice.getOptionsDisplayValues().toArray(new String[0]);
                field.exportValues = choice.getOptionsExportValues().toArray(new String[0]);
                List<String> selected = choice.getValue();
                // Only the first selected option is kept.
                String value = !selected.isEmpty() ? selected.get(0) : null;
                field.value = value != null ? value : "";
                // List boxes count as multiline, combo boxes as single-line, which selects the
                // layout and font-size rules.
                field.multiline = !(choice instanceof PDComboBox);
            } else {
                continue;
            }

            if (node instanceof PDVariableText) {
                PDVariableText appearance = (PDVariableText) node;
                // Q is the quadding: 0 left, 1 centred, 2 right.
                field.alignment = appearance.getQ();
                String style = appearance.getDefaultAppearance();
                if (style == null) style = "";
                Matcher matcher = FONT_SIZE_PATTERN.matcher(style);
                if (matcher.find()) {
                    try {
                        // A malformed size is ignored and leaves the override at 0.
                        field.fontSizeOverride = Float.parseFloat(matcher.group(1));
                    } catch (NumberFormatException ignored) {}
                }
            }

            field.name = node.getFullyQualifiedName();
            // Flag bit 1 of Ff marks the field read-only.
            field.readOnly = node.getCOSObject().getFlag(COSName.FF, 1);
            // This must come after the value is read, so changed later means "changed since load".
            field.defaultValue = field.value;

            // Every widget adds exactly one entry to kids, so a kid's index equals its widget's
            // index.
            for (PDAnnotationWidget widget : (ArrayList<PDAnnotationWidget>) ((PDTerminalField) node).getWidgets()) {
                COSDictionary widgetDict = widget.getCOSObject();
                COSBase pageObj = widgetDict.getDictionaryObject(COSName.P);
                PDPage pageLayout = pageObj instanceof COSDictionary ? new PDPage((COSDictionary) pageObj) : null;
                int pageIndex = -1;
                if (pageLayout != null) {
                    PDPageTree lookup = document.getDocumentCatalog().getPages();
                    // indexOf gives -1 when /P names a page outside the page tree.
                    pageIndex = lookup.indexOf(pageLayout);
                }

                if (pageIndex < 0) {
                    // Fall back to finding the page whose annotations hold this widget
                    if (pageByWidget == null) {
                        // Maps each annotation's dictionary, by identity, to its page index. It is
                        // built once, and a page whose annotations fail to load is skipped.
                        pageByWidget = new IdentityHashMap<>();
                        PDPageTree lookup = document.getDocumentCatalog().getPages();
                        int totalPages = lookup.getCount();
                        for (int index = 0; index < totalPages; index++) {
                            try {
                                for (PDAnnotation entry : document.getPage(index).getAnnotations()) {
                                    pageByWidget.put(entry.getCOSObject(), index);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    Integer indexRef = pageByWidget.get(widgetDict);
                    if (indexRef != null) pageIndex = indexRef;
                }

                PDRectangle bbox = widget.getRectangle();
                if (pageIndex < 0 || bbox == null) {
                    // The null keeps later kids aligned with their widgets.
                    field.kids.add(null);
                    continue;
                }

                PageMatrix matrix = pageMatrices.get(pageIndex);
                if (matrix == null) {
                    matrix = new PageMatrix(document.getPage(pageIndex));
                    pageMatrices.put(pageIndex, matrix);
                }
                AnnotationTextCache cache = new AnnotationTextCache();
                cache.field = field;
                cache.pageIndex = pageIndex;
                // Both corners are mapped and then ordered by min and max, since the page matrix
                // may swap or flip axes.
                float[] first = matrix.toPageCoords(bbox.getLowerLeftX(), bbox.getLowerLeftY());
                float[] second = matrix.toPageCoords(bbox.getUpperRightX(), bbox.getUpperRightY());
                cache.bounds.set(Math.min(first[0], second[0]), Math.min(first[1], second[1]),
                        Math.max(first[0], second[0]), Math.max(first[1], second[1]));
                cache.onValue = getOnValue(widget);
                // A button with an Opt entry names its on values there, one per widget, and its
                // value is read and set through them.
                List<String> exports = node instanceof PDButton ? ((PDButton) node).getExportValues() : null;
                if (exports != null && exports.size() == ((PDTerminalField) node).getWidgets().size())
                    cache.onValue = exports.get(field.kids.size());
                field.kids.add(cache);

                List<AnnotationTextCache> pageCaches = result.widgetsByPage.get(pageIndex);
                if (pageCaches == null) {
                    pageCaches = new ArrayList<>();
                    result.widgetsByPage.put(pageIndex, pageCaches);
                }
                pageCaches.add(cache);
            }
            // A field is kept even when none of its widgets could be placed.
            result.fields.add(field);
        }
        return result;
    }

    /**
     * Writes the manager's strokes and notes as annotations with their own appearances, and the
     * changed field values, into the document; darkPages inverts every page. Then saves the
     * document to out and closes it, also when anything fails. A document whose permissions forbid
     * changes throws PdfIoException.
     */
    public static void saveDocument(PDDocument document, AnnotationManager manager, boolean darkPages,
            OutputStream out) throws IOException {
        try {
            AccessPermission permission = document.getCurrentAccessPermission();
            if (!permission.canModify() || !permission.canModifyAnnotations()) throw new PdfIoException();
            // PDFBox cannot write the encryption back without its passwords, so the copy goes
            // without it.
            if (document.isEncrypted()) document.setAllSecurityToBeRemoved(true);

            // New markup is appended to each page's existing annotations.
            for (int i = 0; i < manager.pageAnnotations.size(); i++) {
                PDPage page = document.getPage(manager.pageAnnotations.keyAt(i));
                PageMatrix matrix = new PageMatrix(page);
                List<PDAnnotation> annotations = page.getAnnotations();
                for (Annotation annotation : manager.pageAnnotations.valueAt(i)) {
                    PDAnnotationMarkup markup = new PDAnnotationMarkup();
                    if (annotation instanceof PathAnnotation) {
                        PathAnnotation stroke = (PathAnnotation) annotation;
                        // A single point becomes a 0.01 unit segment, as on screen.
                        float[] points = new float[Math.max(4, stroke.pointCount * 2)];
                        // Each point goes from page fractions to user space.
                        for (int j = 0; j < stroke.pointCount; j++) {
                            float[] point = matrix.toViewCoords(stroke.points[j * 2], stroke.points[j * 2 + 1]);
                            points[j * 2] = point[0];
                            points[j * 2 + 1] = point[1];
                        }
                        if (stroke.pointCount == 1) {
                            points[2] = points[0] + 0.01f;
                            points[3] = points[1];
                        }
                        // Saved as an ink annotation with one ink list, its border width, and a
                        // drawn appearance.
                        markup.getCOSObject().setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_INK);
                        markup.setInkList(new float[][] {points});
                        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
                        border.setWidth(stroke.width);
                        markup.setBorderStyle(border);
                        // The rectangle is grown by the stroke width so round ends stay inside it.
                        try (PDAppearanceContentStream content = beginAppearance(document, markup, points, stroke.width, stroke.color)) {
                            // Highlighter strokes: square ends, multiplied onto the page.
                            if (stroke.highlighter) {
                                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                                state.setBlendMode(BlendMode.MULTIPLY);
                                content.setGraphicsStateParameters(state);
                            }
                            content.setLineWidth(stroke.width);
                            // Round caps and joins (1) match the on-screen ink paint; cap 0 is
                            // butt.
                            content.setLineCapStyle(stroke.highlighter ? 0 : 1);
                            content.setLineJoinStyle(1);
                            content.moveTo(points[0], points[1]);
                            // Straight segments join every transformed point.
                            for (int j = 2; j < points.length; j += 2) content.lineTo(points[j], points[j + 1]);
                            content.stroke();
                        }
                    } else {
                        TextAnnotation note = (TextAnnotation) annotation;
                        // As on screen, a note without a layout is not drawn.
                        if (note.layout == null) continue;
                        // Page fractions per page unit; the layout is four times the page units.
                        float unitX = 1 / matrix.width, unitY = 1 / matrix.height;
                        // The note's left edge as a page fraction.
                        float left = note.computeX(matrix.width);
                        float[] corner = matrix.toViewCoords(left, note.y);
                        // Page units become fractions through unitX and unitY; a 120 unit wide
                        // note on a 600 unit page spans 0.2.
                        float[] opposite = matrix.toViewCoords(left + note.width * unitX, note.y + note.height * unitY);
                        markup.getCOSObject().setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_FREETEXT);
                        markup.setContents(note.text);
                        // Colour channels go from 0–255 to the 0–1 range used by rg, so 255
                        // becomes 1.0.
                        markup.setDefaultAppearance("/Helv " + note.size + " Tf " + Color.red(note.color) / 255f + " "
                                + Color.green(note.color) / 255f + " " + Color.blue(note.color) / 255f + " rg");
                        // The appearance rectangle is the note's box grown by half its font size.
                        try (PDAppearanceContentStream content = beginAppearance(document, markup,
                                new float[] {corner[0], corner[1], opposite[0], opposite[1]}, note.size / 2, note.color)) {
                            // The note's own layout draws the text as on screen, in any script and
                            // direction, into a bitmap at four pixels a page unit, laid over the box.
                            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, note.layout.getWidth()),
                                    Math.max(1, note.layout.getHeight()), Bitmap.Config.ARGB_8888);
                            note.layout.draw(new Canvas(bitmap));
                            // origin is the note's lower corner on the displayed page, mapped to
                            // user space.
                            float w = note.width * unitX, h = note.height * unitY;
                            float[] origin = matrix.toViewCoords(left, note.y + h);
                            // The image runs along the displayed x axis and up the displayed y axis.
                            content.drawImage(LosslessFactory.createFromImage(document, bitmap), new Matrix(matrix.m00 * w,
                                    matrix.m10 * w, -matrix.m01 * h, -matrix.m11 * h, origin[0], origin[1]));
                        }
                    }
                    annotations.add(markup);
                }
                // The list is set back on the page, which stores the new markup.
                page.setAnnotations(annotations);
            }

            // Only fields marked changed are written, each found by its fully qualified name.
            PDAcroForm form = manager.formFields != null ? document.getDocumentCatalog().getAcroForm(null) : null;
            if (form != null) {
                for (FormField field : manager.formFields.fields) {
                    PDField target = field.changed ? form.getField(field.name) : null;
                    if (target == null) continue;
                    try {
                        // An empty or Off value unchecks the box. A value outside the box's on
                        // values checks it. Anything else is set directly.
                        if (target instanceof PDCheckBox && ("Off".equals(field.value) || field.value.isEmpty())) {
                            ((PDCheckBox) target).unCheck();
                        } else if (target instanceof PDCheckBox && !((PDCheckBox) target).getOnValues().contains(field.value)) {
                            ((PDCheckBox) target).check();
                        } else {
                            target.setValue(field.value);
                        }
                    } catch (IllegalArgumentException | IOException e) {
                        // The value could not be drawn (e.g. its font lacks the glyphs): viewers are
                        // asked to draw the fields themselves.
                        form.setNeedAppearances(true);
                    }
                }
            }

            // A white fill is put under the content, and a white fill with DIFFERENCE blend over
            // it, which gives 1 minus each colour: white paper becomes black, and black text
            // becomes white.
            if (darkPages) {
                for (PDPage page : document.getPages()) {
                    PDRectangle box = page.getMediaBox();
                    // A white ground goes first, so that the difference has a page to invert everywhere.
                    for (PDPageContentStream.AppendMode mode : new PDPageContentStream.AppendMode[] {
                            PDPageContentStream.AppendMode.PREPEND, PDPageContentStream.AppendMode.APPEND}) {
                        // Each pass appends or prepends a compressed stream with a reset graphics
                        // context.
                        try (PDPageContentStream content = new PDPageContentStream(document, page, mode, true, true)) {
                            content.saveGraphicsState();
                            if (mode == PDPageContentStream.AppendMode.APPEND) {
                                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                                state.setBlendMode(BlendMode.DIFFERENCE);
                                content.setGraphicsStateParameters(state);
                            }
                            // A grey level of 1 is white.
                            content.setNonStrokingColor(1f);
                            content.addRect(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
                            content.fill();
                            content.restoreGraphicsState();
                        }
                    }
                }
            }
            document.save(out);
        } finally {
            // The document is closed on every path, including the permission failure.
            document.close();
        }
    }

    /**
     * Sets the annotation's colour and its rectangle (around the x, y pairs in points, grown by
     * margin), and returns the content of its new normal appearance, drawn in user space.
     */
    private static PDAppearanceContentStream beginAppearance(PDDocument document, PDAnnotation annotation,
            float[] points, float margin, int color) throws IOException {
        // The bounds start at the extremes, so the first pair sets them.
        float left = Float.MAX_VALUE, bottom = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            bottom = Math.min(bottom, points[i + 1]);
            top = Math.max(top, points[i + 1]);
        }
        // Example: points (10,20) and (30,50) with margin 2 give a rectangle at (8,18) that is 24
        // wide and 34 high.
        PDRectangle rect = new PDRectangle(left - margin, bottom - margin, right - left + margin * 2, top - bottom + margin * 2);
        PDColor pdColor = new PDColor(new float[] {Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f}, PDDeviceRGB.INSTANCE);
        annotation.setRectangle(rect);
        annotation.setColor(pdColor);
        annotation.setPrinted(true);
        PDAppearanceStream stream = new PDAppearanceStream(document);
        // With the bounding box equal to the rectangle, the stream's coordinates are user space.
        stream.setBBox(rect);
        stream.setResources(new PDResources());
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(stream);
        annotation.setAppearance(appearance);
        PDAppearanceContentStream content = new PDAppearanceContentStream(stream);
        content.setStrokingColor(pdColor);
        content.setNonStrokingColor(pdColor);
        // The caller closes the stream; saveDocument does so with try-with-resources.
        return content;
    }
}
