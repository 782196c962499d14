/*
 * Builds PDF fixtures in memory with PdfBox-Android. pages makes letter-size pages, each with one
 * line of text; form adds an AcroForm with several field types to such a page; protect encrypts a
 * document with chosen permissions. save and protect write the document to a file and close it, so
 * a document passed to them cannot be used afterwards. add attaches a widget to a field and its
 * page, and adds the field to the form only with its first widget.
 */
package testutil;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDComboBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDListBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Small PDFs made with PdfBox-Android for the tests (under Robolectric, which serves its assets). */
public final class Pdfs {

    /** One 612 x 792 page per text, each text written near the top. */
    public static PDDocument pages(String... texts) throws IOException {
        // Initialised before any font or resource is used; under Robolectric the library's assets
        // come from the test application.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        PDDocument document = new PDDocument();
        for (String text : texts) {
            // LETTER is 612 x 792 points.
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 24);
                // The text starts 72 pt from the left and 700 pt up, which is 92 pt below the top
                // edge of 792.
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
        }
        return document;
    }

    public static File save(PDDocument document, File file) throws IOException {
        // try-with-resources closes the document even when saving throws.
        try (PDDocument d = document) {
            d.save(file);
        }
        return file;
    }

    /** A file that opens only with userPassword; with lockEdits, changes are not permitted. */
    public static File protect(PDDocument document, File file, String userPassword, boolean lockEdits)
            throws IOException {
        AccessPermission permission = new AccessPermission();
        // With lockEdits true, modifying content, annotations and forms are all forbidden; with
        // false, all are allowed.
        permission.setCanModify(!lockEdits);
        permission.setCanModifyAnnotations(!lockEdits);
        permission.setCanFillInForm(!lockEdits);
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-secret", userPassword, permission);
        // Encryption uses a 128-bit key.
        policy.setEncryptionKeyLength(128);
        // protect sets the policy, and save then writes the document encrypted.
        document.protect(policy);
        return save(document, file);
    }

    /**
     * A one-page form: text "name" (max 10, 12 pt, value Ann) at (100,600)-(300,620), multiline
     * centred text "notes", read-only text "id", check box "agree" (on value Yes), radio "color"
     * (red, blue), combo box "size" (s/Small, l/Large, value l) and list box "fruit".
     */
    public static PDDocument form() throws IOException {
        PDDocument document = pages("Form");
        PDPage page = document.getPage(0);
        PDAcroForm acroForm = new PDAcroForm(document);
        // The form is attached to the catalog so that readers of the document find it.
        document.getDocumentCatalog().setAcroForm(acroForm);
        PDResources resources = new PDResources();
        resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
        acroForm.setDefaultResources(resources);
        // The form default is the Helv resource at size 0, the automatic size in PDF, with black
        // fill.
        acroForm.setDefaultAppearance("/Helv 0 Tf 0 g");

        PDTextField name = new PDTextField(acroForm);
        name.setPartialName("name");
        name.setMaxLen(10);
        name.setDefaultAppearance("/Helv 12 Tf 0 g");
        add(acroForm, page, name, new PDRectangle(100, 600, 200, 20), null);
        // The value is set only after add, so the field already has its widget when it is applied.
        name.setValue("Ann");

        PDTextField notes = new PDTextField(acroForm);
        notes.setPartialName("notes");
        notes.setMultiline(true);
        // Quadding 1 centres the text.
        notes.setQ(1);
        add(acroForm, page, notes, new PDRectangle(100, 500, 200, 60), null);

        PDTextField id = new PDTextField(acroForm);
        id.setPartialName("id");
        id.setReadOnly(true);
        add(acroForm, page, id, new PDRectangle(100, 450, 100, 20), null);

        PDCheckBox agree = new PDCheckBox(acroForm);
        agree.setPartialName("agree");
        // "Yes" gives the check box widget two appearance states, Yes and Off.
        add(acroForm, page, agree, new PDRectangle(100, 400, 20, 20), "Yes");

        PDRadioButton color = new PDRadioButton(acroForm);
        color.setPartialName("color");
        add(acroForm, page, color, new PDRectangle(100, 350, 20, 20), "red");
        // A second call for the same field appends a widget to its kids and does not add the field
        // again.
        add(acroForm, page, color, new PDRectangle(150, 350, 20, 20), "blue");

        PDComboBox size = new PDComboBox(acroForm);
        size.setPartialName("size");
        // Export values s and l, shown as Small and Large.
        size.setOptions(Arrays.asList("s", "l"), Arrays.asList("Small", "Large"));
        add(acroForm, page, size, new PDRectangle(100, 300, 100, 20), null);
        // Selected by export value, so the box shows Large.
        size.setValue("l");

        PDListBox fruit = new PDListBox(acroForm);
        fruit.setPartialName("fruit");
        // One list serves as both the export and the display values.
        fruit.setOptions(Arrays.asList("apple", "pear"));
        add(acroForm, page, fruit, new PDRectangle(100, 200, 100, 60), null);
        return document;
    }

    /** Adds a widget of field on page; a button widget gets an appearance for onValue and Off. */
    static void add(PDAcroForm acroForm, PDPage page, PDTerminalField field, PDRectangle rect, String onValue)
            throws IOException {
        PDAnnotationWidget widget = new PDAnnotationWidget();
        widget.setRectangle(rect);
        widget.setPage(page);
        // Only buttons pass an on value; text and choice fields pass null and get no appearance
        // here.
        if (onValue != null) {
            COSDictionary states = new COSDictionary();
            for (String state : new String[] {onValue, "Off"})
                states.setItem(state, new PDFormXObject(new PDStream(new COSStream())));
            PDAppearanceDictionary appearances = new PDAppearanceDictionary();
            appearances.setNormalAppearance(new PDAppearanceEntry(states));
            widget.setAppearance(appearances);
            // The widget starts in the Off state, so the box or radio is unselected.
            widget.setAppearanceState("Off");
        }
        List<PDAnnotationWidget> widgets = new ArrayList<>();
        // A field that already has KIDS keeps its widgets and is already in the form; a new field
        // has none, so it is added to the form's field list once.
        if (field.getCOSObject().containsKey(COSName.KIDS)) widgets.addAll(field.getWidgets());
        else acroForm.getFields().add(field);
        widgets.add(widget);
        field.setWidgets(widgets);
        // The page also lists the widget among its annotations, so the widget appears on that
        // page.
        page.getAnnotations().add(widget);
    }
}
