/*
 * Checks PdfView's touch handling and display under Robolectric, feeding it hand-built
 * MotionEvents and simulated frames. The tests cover pinch, double-tap and fling zoom and panning,
 * horizontal paging that snaps in both reading directions, and night and display preferences. send
 * stamps each event relative to the static base time, and frames and doubleTap move base to the
 * current clock after advancing it, so the next gesture starts at the present. frames advances the
 * main looper in 16 ms steps and calls computeScroll after each step, so scroll animations and
 * flings make progress.
 */
package ir.quarenex.khana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.WindowManager;

import app.reader.DocumentStore;
import app.reader.PdfView;
import app.reader.Tile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import testutil.Pdfs;
import testutil.Readers;

@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Short names for the single-pointer actions used in the gestures below.
     */
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    /**
     * Pointer index 1 shifted into the action's index bits; ORed with ACTION_POINTER_DOWN or UP,
     * it names the second finger.
     */
    static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    /**
     * Down time of the current gesture; send takes times as offsets from it.
     */
    static long base;

    @Before public void reset() { DocumentStore.instance = null; }

    /** A touch event at base + t with one pointer per x, y pair, dispatched to v. */
    static void send(View v, long t, int action, float... xy) {
        // x, y values are read in pairs, so an odd trailing value is ignored.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            // Ids equal indexes, so pointer i keeps the same identity from one event to the next.
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down time is base and event time is base + t; meta and button state are 0, precision 1 x
        // 1, and the source is the touchscreen.
        v.dispatchTouchEvent(MotionEvent.obtain(base, base + t, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Runs frames for a second as the framework's drawing would: the clock moves, computeScroll runs. */
    static void frames(PdfView v) {
        for (int i = 0; i < 60; i++) {
            // Sixty 16 ms steps advance the clock 960 ms in all, letting timed callbacks run
            // between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
        // Moves base to now so the next gesture's event times are not in the past.
        base = SystemClock.uptimeMillis();
    }

    /** Down, up, down, up at 50 ms steps, the clock moving along. */
    static void doubleTap(PdfView v) {
        base = SystemClock.uptimeMillis();
        // Times 0, 50, 100 and 150 give DOWN, UP, DOWN, UP, because t % 100 is 0 only at 0 and
        // 100.
        for (int t = 0; t < 200; t += 50) {
            send(v, t, t % 100 == 0 ? DOWN : UP, 100, 200);
            // Advancing the clock after each event lets callbacks posted between the taps run in
            // order.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        frames(v);
    }

    @Test public void pinchDoubleTapAndFlingZoomAndPan() throws Exception {
        ReaderActivity r = Readers.open(Pdfs.save(Pdfs.pages("a", "b", "c"), tmp.newFile("a.pdf")));
        PdfView v = r.pageView;
        base = SystemClock.uptimeMillis();
        send(v, 0, DOWN, 100, 200);
        // The second finger goes down at (200, 200), 100 px from the first.
        send(v, 10, MotionEvent.ACTION_POINTER_DOWN | SECOND, 100, 200, 200, 200);
        // Each step moves the fingers 10 px further apart; after 8 steps they sit at 20 and 280, a
        // span of 260 against the starting 100.
        for (int i = 1; i <= 8; i++) send(v, 10 + 10 * i, MOVE, 100 - 10 * i, 200, 200 + 10 * i, 200);
        send(v, 100, MotionEvent.ACTION_POINTER_UP | SECOND, 20, 200, 280, 200);
        send(v, 110, UP, 20, 200);
        assertTrue(v.zoom > 1.3f && v.zoom < 5);
        // A sharper tile of the page's part on screen follows.
        frames(v);
        // waitUntil polls until the view holds at least one overlay tile.
        Readers.waitUntil(() -> v.overlays.size() > 0);
        Tile tile = v.overlays.valueAt(0);
        // The tile is as wide as the view, and its bounds lie strictly inside 0..1, so it covers
        // only part of the page.
        assertEquals(v.getWidth(), tile.bitmap.getWidth());
        assertTrue(tile.bounds.left > 0 && tile.bounds.right < 1);

        doubleTap(v);
        // The first double tap brings the zoomed view back to 1 and its tiles are dropped; the
        // second zooms to exactly 2.5.
        assertEquals(1f, v.zoom, 0f);
        Readers.waitUntil(() -> v.overlays.size() == 0);
        doubleTap(v);
        assertEquals(2.5f, v.zoom, 0f);

        float x = v.scrollX, y = v.scrollY;
        // The finger moves from (200, 400) by -30, -50 every 10 ms, so the content scrolls right
        // and down.
        for (int i = 0; i <= 4; i++) send(v, 10 * i, i == 0 ? DOWN : MOVE, 200 - 30 * i, 400 - 50 * i);
        send(v, 50, UP, 80, 200);
        float draggedY = v.scrollY;
        assertTrue(draggedY > y && v.scrollX > x);
        assertFalse(r.getActionBar().isShowing()); // auto_hide
        frames(v);
        // After UP, the frames keep moving scrollY more than 100 px beyond where the drag left it.
        assertTrue(v.scrollY > draggedY + 100); // the fling carries on
    }

    @Test public void horizontalPagesSnapInBothOrders() throws Exception {
        for (boolean rtl : new boolean[] {false, true}) {
            // Writes the reading mode straight to the "khana" preferences before each opening.
            RuntimeEnvironment.getApplication().getSharedPreferences("khana", 0).edit()
                    .putBoolean("horizontal", true).putBoolean("rtl", rtl).commit();
            File pdf = Pdfs.save(Pdfs.pages("a", "b", "c"), tmp.newFile());
            PdfView v = Readers.open(pdf).pageView;
            // Left to right, the finger moves left (-1) to reach the next page; right to left, it
            // moves right.
            int w = v.getWidth(), next = rtl ? 1 : -1; // the finger's way to the next page
            // Right to left, the first page sits at 2 * w, because the pages are laid out in
            // reverse.
            assertEquals(rtl ? 2 * w : 0, v.scrollX, 0.5f);
            assertEquals(rtl, v.pageLeft[1] < v.pageLeft[0]);
            // A slow drag past half a page, then a short quick swipe: each settles on the next page.
            base = SystemClock.uptimeMillis();
            // A slow drag: 50 px every 200 ms, with UP at 1000 ms and 200 px from the start.
            for (int i = 0; i <= 4; i++) send(v, 200 * i, i == 0 ? DOWN : MOVE, 160 + next * 50 * i, 200);
            send(v, 1000, UP, 160 + next * 200, 200);
            frames(v);
            assertEquals(1, v.displayedPage());
            assertEquals(w, v.scrollX, 0.5f);
            // A quick swipe: 20 px every 10 ms, with UP at 40 ms and only 60 px from the start.
            for (int i = 0; i <= 3; i++) send(v, 10 * i, i == 0 ? DOWN : MOVE, 160 + next * 20 * i, 200);
            send(v, 40, UP, 160 + next * 60, 200);
            frames(v);
            assertEquals(2, v.displayedPage());
            // The third page ends at 2 * w left to right and at 0 right to left.
            assertEquals(rtl ? 0 : 2 * w, v.scrollX, 0.5f);
        }
    }

    @Test public void honoursNightAndDisplaySettings() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("khana", 0).edit().putString("night", "on")
                .putBoolean("dark_pages", true).putBoolean("keep_on", false).putBoolean("page_number", false)
                .putBoolean("handle", false).putBoolean("auto_hide", false).commit();
        ReaderActivity r = Readers.open(Pdfs.save(Pdfs.pages("1", "2", "3", "4", "5"), tmp.newFile()));
        PdfView v = r.pageView;
        assertTrue(v.nightMode);
        // The very invertFilter instance is set on the bitmap paint, not merely an equal filter.
        assertSame(v.invertFilter, v.bitmapPaint.getColorFilter());
        // With dark pages on, the page background is drawn in 0xFF0A0A0A.
        assertEquals(0xFF0A0A0A, v.pageBackgroundPaint.getColor());
        // With keep_on false, FLAG_KEEP_SCREEN_ON is not set on the window.
        assertEquals(0, r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With page_number false, the page pill text stays empty.
        assertEquals("", ReaderOpenTest.pill(v));
        assertFalse(v.isHandleVisible());
        // A 300 px upward drag scrolls down; with auto_hide false, the action bar stays shown.
        send(v, 0, DOWN, 160, 400);
        send(v, 100, MOVE, 160, 100);
        send(v, 200, UP, 160, 100);
        assertTrue(v.scrollY > 0);
        assertTrue(r.getActionBar().isShowing());
    }
}
