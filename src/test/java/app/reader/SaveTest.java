/*
 * Round-trips edits through AnnotationUtils.saveDocument. A reader is opened on a generated PDF, a
 * note, ink strokes and field values are added through its AnnotationManager, and the saved bytes
 * are loaded again. The checks cover where the annotations landed, which values the form holds and
 * whether dark pages got a Difference blend state. Further cases cover protected sources with and
 * without permission to change, and radio buttons whose widget states differ from their export
 * values. The save helper checks that each save closes the document it was given.
 */
package app.reader;

import static org.junit.Assert.*;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.blend.BlendMode;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDButton;

import ir.quarenex.khana.ReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import testutil.Pdfs;
import testutil.Readers;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Saves the reader's document with its manager, checks it was closed, and reads the copy. */
    static PDDocument save(ReaderActivity reader, boolean dark) throws Exception {
        // openDocument is called again for every save, because the assertion below expects
        // saveDocument to close the document it receives.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDDocument doc = reader.openDocument();
        AnnotationUtils.saveDocument(doc, reader.annotationManager, dark, out);
        assertTrue(doc.getDocument().isClosed());
        return PDDocument.load(out.toByteArray());
    }

    /**
     * Adds a red stroke of width 2 to the page's annotation list. The points are page fractions
     * given as x, y pairs.
     */
    static PathAnnotation stroke(AnnotationManager m, int page, boolean highlighter, float... xy) {
        PathAnnotation s = new PathAnnotation();
        s.page = page;
        s.highlighter = highlighter;
        s.width = 2;
        s.color = 0xFFFF0000;
        for (int i = 0; i < xy.length; i += 2) s.addPoint(xy[i], xy[i + 1]);
        m.getPageAnnotations(page).add(s);
        return s;
    }

    /**
     * Returns the page's first annotation of the given subtype as markup, or fails with the
     * subtype as the message.
     */
    static PDAnnotationMarkup markup(PDPage page, String subtype) throws Exception {
        for (PDAnnotation a : page.getAnnotations()) if (subtype.equals(a.getSubtype())) return (PDAnnotationMarkup) a;
        throw new AssertionError(subtype);
    }

    /**
     * A page counts as dark when any of its graphics states uses the Difference blend mode.
     */
    static boolean dark(PDPage page) throws Exception {
        for (COSName name : page.getResources().getExtGStateNames())
            if (page.getResources().getExtGState(name).getBlendMode() == BlendMode.DIFFERENCE) return true;
        return false;
    }

    @Test
    public void savesStrokesNotesAndFieldValuesAtTheirPlaces() throws Exception {
        ReaderActivity reader = Readers.open(FormsTest.formFile(tmp.newFile("form.pdf")));
        AnnotationManager m = reader.annotationManager;
        TextAnnotation note = new TextAnnotation();
        note.x = 0.5f;
        note.y = 0.25f;
        note.text = "Hi";
        note.size = 12;
        note.color = 0xFF000000;
        m.layoutText(note);
        m.getPageAnnotations(0).add(note);
        stroke(m, 1, false, 0.25f, 0.5f, 0.5f, 0.5f);
        // A highlighter stroke across the cropped page 2, running from 0.2 to 0.6 at height 0.5.
        stroke(m, 2, true, 0.2f, 0.5f, 0.6f, 0.5f);
        m.setFieldValue(FormsTest.find(m, "name"), "Bob");
        FormField agree = FormsTest.find(m, "agree");
        m.setFieldValue(agree, agree.kids.get(0).onValue);
        FormField color = FormsTest.find(m, "color");
        m.setFieldValue(color, color.kids.get(1).onValue);
        m.setFieldValue(FormsTest.find(m, "size"), "s");

        try (PDDocument copy = save(reader, false)) {
            PDAnnotationMarkup text = markup(copy.getPage(0), PDAnnotationMarkup.SUB_TYPE_FREETEXT);
            assertEquals("Hi", text.getContents());
            // The note's top-left corner (306, 594) grown by half the font size.
            assertEquals(300, text.getRectangle().getLowerLeftX(), 0.01f);
            // Half of 612 is 306 and 0.25 down from 792 is 594. Moving out by half of size 12
            // gives a left edge of 300 and a top of 600.
            assertEquals(600, text.getRectangle().getUpperRightY(), 0.01f);
            // Turned page: fractions (0.25, 0.5) and (0.5, 0.5) are PDF (306, 198) and (306, 396).
            assertArrayEquals(new float[] {306, 198, 306, 396},
                    markup(copy.getPage(1), PDAnnotationMarkup.SUB_TYPE_INK).getInkList()[0], 0.01f);
            PDRectangle highlight = markup(copy.getPage(2), PDAnnotationMarkup.SUB_TYPE_INK).getRectangle();
            // On the cropped page x runs 50 + 0.2 * 500 = 150 to 50 + 0.6 * 500 = 350, and y is
            // 700 - 0.5 * 600 = 400. Widened by 2 on every side, that is (148, 398) with size 204
            // by 4.
            assertEquals(new PDRectangle(148, 398, 204, 4).toString(), highlight.toString());

            PDAcroForm form = copy.getDocumentCatalog().getAcroForm();
            assertEquals("Bob", form.getField("name").getValueAsString());
            assertEquals("Yes", form.getField("agree").getValueAsString());
            assertEquals("blue", form.getField("color").getValueAsString());
            // The choice field's value is a list, so its string form is [s].
            assertEquals("[s]", form.getField("size").getValueAsString());
            // notes was never set, so it saves as empty.
            assertEquals("", form.getField("notes").getValueAsString());
            assertFalse(dark(copy.getPage(0)));
        }
        try (PDDocument copy = save(reader, true)) {
            // With dark set, page 0 and page 2 both gain a Difference blend state.
            assertTrue(dark(copy.getPage(0)) && dark(copy.getPage(2)));
        }
    }

    @Test
    public void protectedDocumentsSaveOnlyWhenChangesAreAllowed() throws Exception {
        // The two protected files differ only in protect's last argument. With false, the save
        // succeeds and writes an unencrypted copy that carries the one stroke.
        ReaderActivity open = Readers.open(Pdfs.protect(Pdfs.pages("a"), tmp.newFile("open.pdf"), "", false));
        stroke(open.annotationManager, 0, false, 0.5f, 0.5f);
        try (PDDocument copy = save(open, false)) {
            assertFalse(copy.isEncrypted());
            assertEquals(1, copy.getPage(0).getAnnotations().size());
        }

        ReaderActivity locked = Readers.open(Pdfs.protect(Pdfs.pages("a"), tmp.newFile("locked.pdf"), "", true));
        PDDocument doc = locked.openDocument();
        // The locked file must fail with PdfIoException, and its document must still be closed
        // afterwards.
        assertThrows(PdfIoException.class, () ->
                AnnotationUtils.saveDocument(doc, locked.annotationManager, false, new ByteArrayOutputStream()));
        assertTrue(doc.getDocument().isClosed());
    }

    @Test
    public void buttonsWithOptionsKeepTheirChoice() throws Exception {
        // As form makers write them: widget states "0" and "1", the export values in /Opt.
        PDDocument doc = Pdfs.form();
        PDButton radio = (PDButton) doc.getDocumentCatalog().getAcroForm().getField("color");
        for (int i = 0; i < 2; i++) {
            // Renames each widget's normal appearance keys from red and blue to 0 and 1, keeping
            // the same appearance streams.
            COSDictionary states = (COSDictionary) radio.getWidgets().get(i).getAppearance().getNormalAppearance().getCOSObject();
            states.setItem(String.valueOf(i), states.getItem(i == 0 ? "red" : "blue"));
            states.removeItem(COSName.getPDFName(i == 0 ? "red" : "blue"));
        }
        // The export values Red and Blue go into /Opt, so the field value Blue matches widget
        // state 1.
        radio.setExportValues(Arrays.asList("Red", "Blue"));
        radio.setValue("Blue");
        ReaderActivity reader = Readers.open(Pdfs.save(doc, tmp.newFile("opt.pdf")));
        FormField color = FormsTest.find(reader.annotationManager, "color");
        // The chosen widget is the one drawn with a dot: its state is the field's value.
        assertEquals(color.value, color.kids.get(1).onValue);
        // Choosing the first widget's state must save as its export value, Red.
        reader.annotationManager.setFieldValue(color, color.kids.get(0).onValue);
        try (PDDocument copy = save(reader, false)) {
            assertEquals("Red", copy.getDocumentCatalog().getAcroForm().getField("color").getValueAsString());
        }
    }
}
