/*
 * Robolectric tests for ReaderActivity's editing mode: the annotation toolbar, pen and highlighter
 * strokes, the eraser, text notes and form filling, each checked with undo. edit turns off the
 * given feature flags in the store's preferences, opens a one-page PDF or a form PDF, and enters
 * editing through menu item 6. Touches are given as fractions of page 0's on-screen bounds and
 * turned into view coordinates. After each gesture the main looper is idled, so posted work and
 * dialogs settle before the annotation manager's page list is checked.
 */
package ir.quarenex.khana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.reader.Annotation;
import app.reader.AnnotationManager;
import app.reader.DocumentStore;
import app.reader.FormField;
import app.reader.PathAnnotation;
import app.reader.TextAnnotation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import testutil.Pdfs;
import testutil.Readers;

@RunWith(RobolectricTestRunner.class)
public class ReaderEditTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ReaderActivity r;
    AnnotationManager m;

    @Before public void reset() {
        // Clearing the singleton lets each test's flags start from a fresh store.
        DocumentStore.instance = null;
    }

    /** Opens a plain page (or the form), with the given flags off, and starts editing. */
    void edit(boolean form, String... flagsOff) throws Exception {
        // commit writes synchronously, so the flags are in place before the reader opens.
        SharedPreferences.Editor e = ((SharedPreferences) DocumentStore
                .getInstance(RuntimeEnvironment.getApplication()).storage).edit();
        for (String f : flagsOff) e.putBoolean(f, false);
        e.commit();
        r = Readers.open(Pdfs.save(form ? Pdfs.form() : Pdfs.pages("one"), tmp.newFile()));
        m = r.annotationManager;
        // Menu item 6 switches editing on, which creates the toolbar.
        Readers.menu(r, 6);
    }

    void tool(int id) {
        // The tool's index in the toolbar's tools array is also the index of its button among
        // toolRow's children.
        int i = 0;
        while (r.toolbar.tools[i] != id) i++;
        r.toolbar.toolRow.getChildAt(i).performClick();
    }

    /** A touch on page 0 at page fractions x, y. */
    static void touch(ReaderActivity r, int action, float x, float y) {
        RectF b = new RectF();
        // pageBounds fills b with page 0's rectangle in view coordinates, so x and y scale across
        // its width and height.
        r.pageView.pageBounds(0, b);
        long t = SystemClock.uptimeMillis();
        r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, b.left + x * b.width(), b.top + y * b.height(), 0));
    }

    static void drag(ReaderActivity r, float x0, float y0, float x1, float y1) {
        touch(r, MotionEvent.ACTION_DOWN, x0, y0);
        // Four evenly spaced moves between down and up give the stroke several points. For a drag
        // from (0.1,0.1) to (0.5,0.3), the moves land at x 0.2, 0.3, 0.4 and 0.5.
        for (int i = 1; i <= 4; i++) touch(r, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(r, MotionEvent.ACTION_UP, x1, y1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(float x, float y) {
        // Resetting first lets callers tell whether this tap opened a new dialog.
        ShadowAlertDialog.reset();
        touch(r, MotionEvent.ACTION_DOWN, x, y);
        touch(r, MotionEvent.ACTION_UP, x, y);
        // Advances the main looper by 400 ms, so tap handling that is posted with a delay runs
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    List<Annotation> notes() {
        return m.getPageAnnotations(0);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T content() {
        return (T) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    }

    /** The dialog's text field: its view, or the first in its column. */
    static EditText input() {
        View v = content();
        return (EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(0));
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void toolbarHoldsTheEnabledToolsAndLocksTheBar() throws Exception {
        edit(false);
        // With default flags the bar holds tools 1, 2, 3 and 5, and a form adds tool 4. Turning
        // off pen and text removes 2 and 3, which leaves 1, 4 and 5.
        assertArrayEquals(new int[] {1, 2, 3, 5}, r.toolbar.tools);
        // While editing, a tap on the page leaves the action bar showing. After leaving edit mode,
        // the same tap hides it.
        tap(0.5f, 0.5f);
        assertTrue(r.getActionBar().isShowing());
        Readers.menu(r, 6);
        assertNull(r.toolbar);
        tap(0.5f, 0.5f);
        assertFalse(r.getActionBar().isShowing());
        // The store is dropped again so that the second edit writes its flags into a fresh
        // instance.
        DocumentStore.instance = null;
        edit(true, "pen", "text");
        assertArrayEquals(new int[] {1, 4, 5}, r.toolbar.tools);
    }

    @Test public void penAndHighlightStrokesWithTheirChoices() throws Exception {
        edit(false);
        tool(2);
        // The asserted values show that the first five option children are colors and the later
        // ones are widths. Children 2 and 7 select INK_COLORS[2] and INK_WIDTHS[2].
        r.toolbar.optionRow.getChildAt(2).performClick();
        r.toolbar.optionRow.getChildAt(7).performClick();
        drag(r, 0.1f, 0.1f, 0.5f, 0.3f);
        tool(1);
        r.toolbar.optionRow.getChildAt(1).performClick();
        r.toolbar.optionRow.getChildAt(5).performClick();
        // A nearly level drag from y 0.6 to 0.62 with the highlighter gives a stroke whose
        // points[1] and points[3], the first two y values, are equal.
        drag(r, 0.1f, 0.6f, 0.6f, 0.62f);
        PathAnnotation pen = (PathAnnotation) notes().get(0), marker = (PathAnnotation) notes().get(1);
        assertEquals(AnnotationManager.INK_COLORS[2], pen.color);
        assertEquals(AnnotationManager.INK_WIDTHS[2], pen.width, 0);
        assertFalse(pen.highlighter);
        assertTrue(pen.pointCount > 2);
        assertEquals(AnnotationManager.HIGHLIGHTER_COLORS[1], marker.color);
        assertEquals(AnnotationManager.HIGHLIGHTER_WIDTHS[0], marker.width, 0);
        assertTrue(marker.highlighter);
        assertEquals(marker.points[1], marker.points[3], 0);
        // Each undo (menu item 7) removes the latest stroke, so the highlighter goes first and
        // then the pen.
        Readers.menu(r, 7);
        assertEquals(Arrays.asList(pen), notes());
        Readers.menu(r, 7);
        assertTrue(notes().isEmpty());
    }

    @Test public void eraserRemovesWhatItTouches() throws Exception {
        edit(false);
        tool(2);
        // Two horizontal strokes are drawn at y 0.2 and y 0.5. The eraser drag runs vertically at
        // x 0.5 from 0.1 to 0.3, so it crosses only the first.
        drag(r, 0.1f, 0.2f, 0.9f, 0.2f);
        drag(r, 0.1f, 0.5f, 0.9f, 0.5f);
        Annotation first = notes().get(0);
        tool(5);
        drag(r, 0.5f, 0.1f, 0.5f, 0.3f);
        assertEquals(1, notes().size());
        // Undo restores the erased stroke as the same object, back in first position.
        Readers.menu(r, 7);
        assertSame(first, notes().get(0));
        assertEquals(2, notes().size());
    }

    void write(String text) {
        input().setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void textNotes() throws Exception {
        edit(false);
        tool(3);
        tap(0.2f, 0.3f);
        // In the note dialog, row 1 holds sizes, row 2 colors and row 3 the bold toggle, as the
        // values asserted below show.
        ViewGroup c = content();
        ((ViewGroup) c.getChildAt(1)).getChildAt(4).performClick();
        ((ViewGroup) c.getChildAt(2)).getChildAt(1).performClick();
        ((ViewGroup) c.getChildAt(3)).getChildAt(0).performClick();
        write("Hi");
        TextAnnotation note = (TextAnnotation) notes().get(0);
        // The note is anchored at the tap point in page fractions, with the chosen size 18, the
        // second color and bold.
        assertEquals(Arrays.asList("Hi", 0.2f, 0.3f, 18f, AnnotationManager.TEXT_COLORS[1], true),
                Arrays.asList(note.text, note.x, note.y, note.size, note.color, note.bold));
        // A tap on the note edits it; undo takes the old text back.
        tap(0.21f, 0.31f);
        assertEquals("Hi", input().getText().toString());
        ((ViewGroup) ((ViewGroup) content()).getChildAt(1)).getChildAt(0).performClick();
        write("Hello");
        assertEquals(Arrays.asList("Hello", 8f), Arrays.asList(note.text, note.size));
        Readers.menu(r, 7);
        assertEquals(Arrays.asList("Hi", 18f), Arrays.asList(note.text, note.size));
        tool(2);
        drag(r, 0.1f, 0.8f, 0.6f, 0.9f);
        tool(3);
        // With the text tool, a drag that starts on the note moves it by the drag offset. Going
        // from (0.21,0.31) to (0.51,0.61) shifts it by 0.3 each way, from (0.2,0.3) to (0.5,0.6).
        drag(r, 0.21f, 0.31f, 0.51f, 0.61f);
        assertEquals(0.5f, note.x, 0.001f);
        assertEquals(0.6f, note.y, 0.001f);
        Readers.menu(r, 7);
        assertEquals(Arrays.asList(0.2f, 0.3f), Arrays.asList(note.x, note.y));
        // Clearing the text, or delete, removes it; undo puts it back.
        tap(0.21f, 0.31f);
        // Text of a single space counts as cleared and removes the note; the one annotation left
        // is the pen stroke drawn above.
        write(" ");
        assertEquals(1, notes().size());
        Readers.menu(r, 7);
        assertSame(note, notes().get(0));
        tap(0.21f, 0.31f);
        // The neutral button deletes the note.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, notes().size());
        Readers.menu(r, 7);
        assertSame(note, notes().get(0));
    }

    /** A tap on the form's page at PDF point x, y. */
    void tapField(float x, float y) {
        // The form page measures 612 by 792 points, and PDF y runs up from the bottom, so y is
        // flipped: point (200,610) becomes fractions (0.327, 0.230).
        tap(x / 612, 1 - y / 792);
    }

    @Test public void formFields() throws Exception {
        edit(true);
        tool(4);
        List<FormField> f = m.formFields.fields;
        FormField name = f.get(0), agree = f.get(3), color = f.get(4), size = f.get(5);
        tapField(200, 610);
        EditText input = input();
        assertEquals("Ann", input.getText().toString());
        // The text field's dialog shows the stored value Ann and carries the field's maximum
        // length of 10 as its first input filter.
        assertEquals(10, ((InputFilter.LengthFilter) input.getFilters()[0]).getMax());
        input.setText("Bob");
        // The keyboard's Done action commits the value and dismisses the dialog.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog().isShowing());
        tapField(200, 530);
        assertTrue(dialog().isShowing());
        // The field at y 530 opens empty, with multi-line input.
        assertEquals("", input().getText().toString());
        assertTrue((input().getInputType() & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        tapField(150, 460);
        assertNull(dialog());
        // The taps at y 410 and y 360 set agree to Yes and color to blue without a dialog, and the
        // tap at y 310 lists the size choices.
        tapField(110, 410);
        tapField(160, 360);
        tapField(150, 310);
        assertArrayEquals(new CharSequence[] {"Small", "Large"}, shadowOf(dialog()).getItems());
        // Picking Small stores its export value, s.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Bob", "Yes", "blue", "s"), Arrays.asList(name.value, agree.value, color.value, size.value));
        tapField(110, 410);
        tapField(200, 610);
        // The second tap at y 410 switched agree back to Off, and the neutral button on the name
        // dialog clears the name to empty.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("", "Off"), Arrays.asList(name.value, agree.value));
        // Six changes were made, so six undos reverse them all: the name returns to Ann, agree and
        // color to Off, and size to l, and the manager then reports no annotations.
        for (int i = 0; i < 6; i++) Readers.menu(r, 7);
        assertEquals(Arrays.asList("Ann", "Off", "Off", "l"), Arrays.asList(name.value, agree.value, color.value, size.value));
        assertFalse(m.hasAnnotations());
    }
}
