/*
 * Builds a form PDF from Pdfs.form() plus a rotated page and a cropped page, then opens it in a
 * ReaderActivity through Readers.open. It checks how the AnnotationManager's form fields report
 * each field's type, value, flags and options. It also checks that every widget rectangle becomes
 * fractions of the shown page, measured from the top left. A second test checks that a plain
 * document has no forms and a null formFields.
 */
package app.reader;

import static org.junit.Assert.*;

import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import ir.quarenex.khana.ReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import testutil.Pdfs;
import testutil.Readers;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Pdfs.form() plus page 1 turned 90 degrees (field "turned") and page 2 cropped to
     *  (50,100)-(550,700) (field "cropped", its widget without a page link). */
    static File formFile(File file) throws Exception {
        PDDocument doc = Pdfs.form();
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        // Both pages are LETTER size, 612 by 792 points.
        PDPage turned = new PDPage(PDRectangle.LETTER), cropped = new PDPage(PDRectangle.LETTER);
        turned.setRotation(90);
        // The crop box spans PDF x 50..550 and y 100..700.
        cropped.setCropBox(new PDRectangle(50, 100, 500, 600));
        field(form, turned, "turned", new PDRectangle(100, 200, 50, 20), true);
        field(form, cropped, "cropped", new PDRectangle(150, 400, 100, 20), false);
        doc.addPage(turned);
        doc.addPage(cropped);
        return Pdfs.save(doc, file);
    }

    static void field(PDAcroForm form, PDPage page, String name, PDRectangle rect, boolean link) throws Exception {
        PDTextField field = new PDTextField(form);
        field.setPartialName(name);
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(rect);
        // Only the turned widget records its page. The cropped widget can be placed only by
        // finding it in its page's annotation list.
        if (link) widget.setPage(page);
        page.getAnnotations().add(widget);
        form.getFields().add(field);
    }

    /**
     * Finds the field by name and fails with that name as the message when it is absent.
     */
    static FormField find(AnnotationManager manager, String name) {
        for (FormField f : manager.formFields.fields) if (f.name.equals(name)) return f;
        throw new AssertionError(name);
    }

    /**
     * Compares each edge within 1e-4. The first check's message shows the whole expected
     * rectangle.
     */
    static void assertBounds(float l, float t, float r, float b, RectF bounds) {
        assertEquals(new RectF(l, t, r, b).toString(), l, bounds.left, 1e-4f);
        assertEquals(t, bounds.top, 1e-4f);
        assertEquals(r, bounds.right, 1e-4f);
        assertEquals(b, bounds.bottom, 1e-4f);
    }

    @Test
    public void readerReadsEveryFieldAndPlacesItsWidgets() throws Exception {
        ReaderActivity reader = Readers.open(formFile(tmp.newFile("form.pdf")));
        assertTrue(reader.hasForms);
        AnnotationManager m = reader.annotationManager;
        // Nine fields in all, seven of them from Pdfs.form() and the two added by formFile.
        assertEquals(9, m.formFields.fields.size());

        FormField name = find(m, "name");
        assertEquals(1, name.type);
        assertEquals("Ann", name.value);
        assertEquals(10, name.maxLength);
        assertEquals(12f, name.fontSizeOverride, 0f);
        assertFalse(name.multiline || name.readOnly);
        // Fractions of the 612 by 792 page with y measured down from the top, so a top of 172/792
        // is a PDF top edge at 792 - 172 = 620 and a bottom of 192/792 is 600.
        assertBounds(100 / 612f, 172 / 792f, 300 / 612f, 192 / 792f, name.kids.get(0).bounds);
        FormField notes = find(m, "notes");
        assertTrue(notes.multiline);
        assertEquals(1, notes.alignment);
        assertEquals(-1, notes.maxLength);
        assertTrue(find(m, "id").readOnly);

        FormField agree = find(m, "agree");
        assertEquals(2, agree.type);
        assertEquals("Off", agree.value);
        assertEquals("Yes", agree.kids.get(0).onValue);
        FormField color = find(m, "color");
        assertEquals(3, color.type);
        assertEquals("blue", color.kids.get(1).onValue);
        // Page 0 holds eight widgets for its seven fields, since a field can have several widgets,
        // as color does.
        assertEquals(8, m.formFields.widgetsByPage.get(0).size());

        FormField size = find(m, "size");
        assertEquals(4, size.type);
        assertFalse(size.multiline);
        assertArrayEquals(new String[] {"s", "l"}, size.exportValues);
        // The stored value is an export value, and getDisplayValue returns the matching display
        // text, here Large.
        assertEquals("Large", size.getDisplayValue());
        FormField fruit = find(m, "fruit");
        assertTrue(fruit.multiline);
        assertArrayEquals(new String[] {"apple", "pear"}, fruit.displayValues);

        // Turned page: shown 792 wide, PDF y runs right and PDF x runs down.
        AnnotationTextCache turned = find(m, "turned").kids.get(0);
        assertEquals(1, turned.pageIndex);
        // The widget covers PDF x 100..150 and y 200..220. After the turn the page is 792 wide and
        // 612 tall, so y 200..220 becomes left 200/792 to right 220/792, and x 100..150 becomes
        // top 100/612 to bottom 150/612.
        assertBounds(200 / 792f, 100 / 612f, 220 / 792f, 150 / 612f, turned.bounds);
        // Cropped page, found through the page's annotations.
        AnnotationTextCache cropped = find(m, "cropped").kids.get(0);
        assertEquals(2, cropped.pageIndex);
        // The widget covers x 150..250 and y 400..420 in a crop box of 500 by 600 at (50, 100).
        // That gives left (150 - 50)/500 = 0.2, right 200/500 = 0.4, top (700 - 420)/600 = 280/600
        // and bottom (700 - 400)/600 = 0.5.
        assertBounds(0.2f, 280 / 600f, 0.4f, 0.5f, cropped.bounds);
    }

    @Test
    public void plainDocumentHasNoForm() throws Exception {
        ReaderActivity reader = Readers.open(Pdfs.save(Pdfs.pages("a"), tmp.newFile("plain.pdf")));
        assertFalse(reader.hasForms);
        assertNull(reader.annotationManager.formFields);
    }
}
