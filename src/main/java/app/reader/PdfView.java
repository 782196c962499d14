/*
 * Shows the pages of a PDF document in an Android view, either as one vertical strip of full-width
 * pages or as a horizontal pager with one screen-sized column per page, and that pager can run
 * right to left. relayout fills the per-page geometry arrays in unzoomed content units. scrollX,
 * scrollY and zoom map that geometry to screen pixels through pageBounds. onDraw draws cached page
 * bitmaps, sharper zoom tiles, form fields, annotations, the page-number pill and the fast-scroll
 * handle, then posts decode requests for visible and nearby pages to the document's worker
 * handler. A page/fraction anchor is captured before size or padding changes and restored after
 * relayout. Touches go first to annotation tools when editing, then to the handle, then to the
 * scale and gesture detectors.
 */
package app.reader;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import java.util.HashSet;
import java.util.List;

import util.FileUtils;

public final class PdfView extends View {
    // ── configuration ──────────────────────────────────────────────
    public boolean horizontal;
    /**
     * In horizontal mode this reverses the column order, so page 0 sits in the last column.
     * toDisplayIndex maps columns back to page indices.
     */
    public boolean rightToLeft;
    /**
     * In vertical mode the first page starts this far down. Anchors and scrollToPage add or
     * subtract it, so the reading position is measured just below it.
     */
    public float topPadding;
    public float bottomPadding;
    public boolean showNumber = true;
    public boolean showHandle = true;
    public boolean nightMode;
    public boolean farsi;
    /**
     * When true and an annotation layer is set, onTouchEvent offers each touch to the active
     * annotation tool before any scrolling.
     */
    public boolean editing;
    /**
     * Supplies pageCount, page sizes in PDF points, the worker handler for decoding and the
     * widened visible range written in onDraw.
     */
    public PdfPageSource document;

    // ── layout geometry, in page-content coordinates at zoom = 1 ──────────
    public float[] pageLeft, pageTop, pageWidth, pageHeight;
    /**
     * Total laid-out size at zoom 1. In vertical mode the height includes the top padding, the
     * gaps and the bottom padding.
     */
    public float contentWidth, contentHeight;

    /**
     * Multiplier from content units to screen pixels: a screen coordinate is the content
     * coordinate times zoom, minus the scroll.
     */
    public float zoom = 1f;
    /**
     * Kept in zoomed screen pixels, not content units. clampScroll makes them negative when the
     * content is smaller than the view, which centres it.
     */
    public float scrollX, scrollY;
    public int viewWidth, viewHeight;
    public final float density;

    public final OverScroller scroller;
    public final BitmapCache bitmapCache;
    /**
     * Page indices that have a render task posted. requestPageBitmap adds to this set and skips
     * any index already in it.
     */
    public final HashSet<Integer> pendingLoads = new HashSet<>();
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public final ColorMatrixColorFilter invertFilter;

    /**
     * Optional sharper bitmap per page, whose bounds are fractions of the page rectangle. The set
     * is cleared on size changes and trimmed to the visible range in trimCache.
     */
    public SparseArray<Tile> overlays = new SparseArray<>();
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint pageBackgroundPaint = new Paint();
    public final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF pageRect = new RectF(), overlayRect = new RectF(), pillRect = new RectF(), handleRect = new RectF(),
            hitRect = new RectF();

    /**
     * A page index to scroll to once layout exists, together with pageFraction, or -1 when nothing
     * is pending. relayout consumes it and resets it to -1.
     */
    public int pendingPage = -1;
    public float pageFraction;
    /**
     * Inclusive range filled by updateVisibleRange. lastVisible starts at -1 so loops over the
     * range run zero times before the first draw.
     */
    public int firstVisible, lastVisible = -1;
    /**
     * Last page reported through notifyPageChanged, or -1 before the first layout.
     */
    public int cachedPage = -1, tileVersion;
    /**
     * onDraw requests page bitmaps only once uptime reaches nextPrefetchTime. Its initial value of
     * 0 lets the first draw request them at once.
     */
    public long lastInteraction, nextPrefetchTime;
    /**
     * Page for which pageText was last built. Resetting it to -1, as setFa does, forces the text
     * to be rebuilt on the next draw.
     */
    public int lastPageNumber = -1;
    public String pageText = "";

    public PageListener listener;
    public AnnotationOverlay layer;
    public boolean dragging;
    /**
     * Page on which the current editing gesture began. Later move points are normalised against
     * this page even after the finger leaves it.
     */
    public int activePage;
    /**
     * Cleared on every ACTION_DOWN. If it is true at ACTION_UP, the horizontal snap is skipped.
     */
    public boolean tapConsumed;
    public boolean scrollAnimating;
    public boolean handleDragging;
    /**
     * handleOffset is the distance from the finger to the handle's leading edge when it is
     * grabbed, so the handle does not jump under the finger. handleMin and handleMax are the pixel
     * range of that edge, set in updateHandle.
     */
    public float handleOffset, handleMin, handleMax;
    public ValueAnimator zoomAnimator;

    /**
     * The pill and the handle stay fully opaque for 1500 ms after the last interaction, then fade
     * linearly to nothing over 300 ms.
     */
    private static final long HANDLE_HIDE_MS = 1500, HANDLE_FADE_MS = 300;
    /**
     * scheduleTileRequest posts tileRequestTask with a delay. onDraw posts invalidateTask to wake
     * the view when the handle fade should start.
     */
    public final ViewTask tileRequestTask = new ViewTask(this, 0);
    public final ViewTask invalidateTask = new ViewTask(this, 1);

    public PdfView(ReaderActivity ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        scroller = new OverScroller(ctx);
        // bitmap cache budget derived from the device RAM, capped by the heap limit
        long budget = 0x4000000L;
        // The cache budget starts at 64 MiB and is replaced by a RAM-based figure when the system
        // reports one.
        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(info);
                long totalRam = info.totalMem;
                if (totalRam > 0L) {
                    // Each device gets 1/48 of its total RAM. For example, 4 GiB of RAM gives
                    // about 85 MiB.
                    budget = totalRam / 48L;
                }
                if (activityManager.isLowRamDevice()) {
                    // Low-RAM devices are capped at 32 MiB.
                    budget = Math.min(budget, 0x2000000L);
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Any RuntimeException above leaves the 64 MiB default in place. The budget is clamped to
        // the range 32 to 128 MiB, then capped by a quarter of the heap limit and by 192 MiB. For
        // example, an 85 MiB budget with a 512 MiB heap stays at 85 MiB. With a 96 MiB heap the
        // result is 24 MiB, because the outer minimum wins even below 32 MiB.
        int cacheSize = (int) Math.min(Math.max(0x2000000L, Math.min(0x8000000L, budget)),
                Math.min(Runtime.getRuntime().maxMemory() / 4L, 0xC000000L));
        bitmapCache = new BitmapCache(cacheSize);
        gestureDetector = new GestureDetector(ctx, new GestureHandler(this));
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(ctx, new ZoomScaleListener(this));
        // With quick scale off, the double-tap-and-drag gesture does not zoom, so only two-finger
        // pinches reach ZoomScaleListener.
        scaleDetector.setQuickScaleEnabled(false);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, ctx.getResources().getDisplayMetrics()));
        // Each colour channel becomes 232 minus 0.87 times its value, and alpha is unchanged.
        // White (255) maps to about 10 and black maps to 232, so pages are drawn inverted with
        // softened extremes.
        invertFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -0.87f, 0, 0, 0, 232, 0, -0.87f, 0, 0, 232, 0, 0, -0.87f, 0, 232, 0, 0, 0, 1, 0
        }));
        // Starts in day colours with no inversion.
        applyColorMode(false, false);
    }

    // ── layout geometry ─────────────────────────────────────────────

    public final float[] currentAnchor() {
        // Returns the page index and the fraction of that page at the top reading line. Before
        // layout, or while a jump is pending, it returns the pending page (0 if none) and the
        // stored fraction unchanged.
        if (document == null || pageLeft == null || pendingPage >= 0) {
            return new float[]{Math.max(pendingPage, 0), pageFraction};
        }
        // Each horizontal page fills one screen column, so only the page index matters there.
        if (horizontal) return new float[]{currentPage(), 0};
        // Adding topPadding measures the content line just below the top padding, which matches
        // scrollToPage subtracting it. For example, scrollY 1000, topPadding 100 and zoom 2 give
        // canvasY 550.
        float canvasY = (scrollY + topPadding) / zoom;
        int index = findPage(canvasY);
        // The fraction is clamped, so a line that falls in the gap below a page reports 1 rather
        // than more.
        float fraction = Math.max(0, Math.min(1, (canvasY - pageTop[index]) / pageHeight[index]));
        return new float[]{index, fraction};
    }

    /**
     * Converts page index from content units to screen pixels. For example, top 1200, height 1400,
     * zoom 1.5 and scrollY 1500 give a screen top of 300 and a bottom of 2400.
     */
    public final void pageBounds(int index, RectF out) {
        float left = pageLeft[index], top = pageTop[index];
        out.set(left * zoom - scrollX, top * zoom - scrollY,
                (left + pageWidth[index]) * zoom - scrollX, (top + pageHeight[index]) * zoom - scrollY);
    }

    public final int pageAt(float screenX, float screenY) {
        // Refreshes the visible range so the hit test uses the current scroll. Only visible pages
        // are tested, and a point in a gap returns -1.
        if (document == null || pageLeft == null) return -1;
        updateVisibleRange();
        for (int index = firstVisible; index <= lastVisible; index++) {
            pageBounds(index, hitRect);
            if (hitRect.contains(screenX, screenY)) return index;
        }
        return -1;
    }

    // ── navigation ──────────────────────────────────────────────────

    public final void jumpToPage(int index) {
        // With a layout, the jump happens at once and stops any fling. Otherwise the page is
        // stored and relayout scrolls to its top later.
        if (document != null && pageLeft != null) {
            scroller.forceFinished(true);
            scrollToPage(index, 0f);
            notifyPageChanged();
            scheduleTileRequest();
            invalidate();
            return;
        }
        pendingPage = index;
        pageFraction = 0f;
    }

    public final void updateHandle() {
        // The handle is 48 dp long, 6 dp thick and 4 dp from the edges. Its leading edge moves
        // from handleMin to handleMax in proportion to the scroll. For example, with density 2,
        // viewHeight 2000 and topPadding 100, the range is 108 to 1896, so half-way scrolled puts
        // the top at 1002. The touch code uses the same min and max to map a drag back to a
        // scroll.
        float d = density, length = 48*d, width = 6*d, margin = 4*d;
        if (horizontal) {
            handleMin = margin; handleMax = viewWidth - margin - length;
            float scrollRange = contentWidth * zoom - viewWidth;
            float x = handleMin + (scrollRange > 0 ? scrollX / scrollRange : 0) * (handleMax - handleMin);
            handleRect.set(x, viewHeight - margin - width, x + length, viewHeight - margin);
        } else {
            handleMin = topPadding + margin; handleMax = viewHeight - margin - length;
            float scrollRange = contentHeight * zoom - viewHeight;
            float y = handleMin + (scrollRange > 0 ? scrollY / scrollRange : 0) * (handleMax - handleMin);
            handleRect.set(viewWidth - margin - width, y, viewWidth - margin, y + length);
        }
    }

    public final void notifyPageChanged() {
        // The timestamp is refreshed on every call, even before layout, which makes the handle and
        // pill reappear.
        lastInteraction = SystemClock.uptimeMillis();
        if (document == null || pageLeft == null) return;
        int index = currentPage();
        // Only a change of page reaches the listener logic, so repeated calls while scrolling
        // within a page are cheap.
        if (index == cachedPage) return;
        cachedPage = index;
        if (listener != null) {
            // The listener is used as a ReaderActivity to read its bookmark state.
            ReaderActivity activity = (ReaderActivity) listener;
            // refresh the menu when the bookmark state of the new page differs from the shown one
            if (activity.bookmarkItem != null && activity.prefs.getFlag("bookmarks")
                    && activity.marks.contains(index) != activity.pageBookmarked) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    public final int currentPage() {
        // The view centre is converted to content units and divided by the column width to get a
        // column, and RTL mirrors it. For example, viewWidth 1000, scrollX 2400 and zoom 1 give
        // position 2900, which is column 2.
        if (horizontal) {
            float position = (viewWidth / 2f + scrollX) / zoom;
            return toDisplayIndex((int) Math.floor(position / viewWidth));
        }
        // In vertical mode this is the page containing the centre line of the view.
        return findPage((viewHeight / 2f + scrollY) / zoom);
    }

    // ── viewport and layout ─────────────────────────────────────────

    public final int displayedPage() {
        // Before the first layout it falls back to the pending page, or 0.
        return cachedPage >= 0 ? cachedPage : Math.max(pendingPage, 0);
    }

    public final void scrollToPage(int index, float fraction) {
        // This needs a document and layout arrays, and the index is clamped to the valid pages. In
        // horizontal mode the column is reversed for RTL: with 10 pages, RTL and index 2, the
        // column is 7, so scrollX is 7000 at width 1000 and zoom 1.
        int last = document.pageCount - 1;
        index = Math.max(0, Math.min(last, index));
        if (horizontal) {
            scrollX = (rightToLeft ? last - index : index) * viewWidth * zoom;
            scrollY = 0f;
        } else {
            // Puts the given fraction of the page at the line just below topPadding.
            scrollY = (pageTop[index] + fraction * pageHeight[index]) * zoom - topPadding;
        }
        clampScroll();
    }

    public final void snapToPage(float velocity) {
        if (document == null || viewWidth == 0) return;
        // The position is in page columns without dividing by zoom. The shown callers snap only
        // when zoom is below 1.02.
        float position = scrollX / viewWidth;
        int target = Math.round(position);
        float threshold = 300 * density;
        // Velocities past 300 dp/s pick the next or previous column instead of the nearest one.
        // For example, with scrollX 1600 and width 1000 the position is 1.6, so rounding gives 2,
        // a fast negative velocity gives floor+1 = 2, and a fast positive one gives ceil-1 = 1.
        // The shown callers pass 0, so they always round.
        if (velocity < -threshold) target = (int) Math.floor(position) + 1;
        else if (velocity > threshold) target = (int) Math.ceil(position) - 1;
        target = Math.max(0, Math.min(document.pageCount - 1, target));
        int left = Math.round(scrollX);
        // Animates to the target over 250 ms. computeScroll reads the scroller each frame and
        // clears scrollAnimating when it stops.
        scroller.startScroll(left, Math.round(scrollY), Math.round((float) target * viewWidth) - left, 0, 250);
        scrollAnimating = true;
        postInvalidateOnAnimation();
    }

    public final void clampScroll() {
        // Content smaller than the view is centred by a negative scroll of half the difference.
        // For example, content 800 wide in a 1000 view gives scrollX -100. Larger content is
        // clamped to the range 0 to (content minus view).
        float contentW = contentWidth * zoom, contentH = contentHeight * zoom;
        scrollX = contentW <= viewWidth ? (contentW - viewWidth) / 2 : Math.max(0, Math.min(scrollX, contentW - viewWidth));
        scrollY = contentH <= viewHeight ? (contentH - viewHeight) / 2 : Math.max(0, Math.min(scrollY, contentH - viewHeight));
    }

    public final int toDisplayIndex(int index) {
        // Clamps a column to the valid pages, then mirrors it for RTL. Because mirroring reverses
        // itself, the same call maps both ways.
        index = Math.max(0, Math.min(document.pageCount - 1, index));
        return rightToLeft ? document.pageCount - 1 - index : index;
    }

    public final int findPage(float canvasY) {
        // Binary search for the last page whose top is at or above canvasY. Rounding mid upward
        // makes lo = mid always progress. A y above the first page returns 0, and one past the end
        // returns the last page. For example, tops [0, 1406, 2812] and y 2000 give mid 1 (lo=1),
        // then mid 2 (hi=1), so the result is 1.
        int lo = 0, hi = document.pageCount - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (pageTop[mid] <= canvasY) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    public final void relayout() {
        // Nothing is laid out until both view dimensions are known. The current position is
        // captured first unless a jump is already pending.
        if (document == null || viewWidth == 0 || viewHeight == 0) return;
        if (pendingPage < 0) captureAnchor();
        int count = document.pageCount;
        // The arrays are reused when the page count is unchanged.
        if (pageLeft == null || pageLeft.length != count) {
            pageLeft = new float[count]; pageTop = new float[count];
            pageWidth = new float[count]; pageHeight = new float[count];
        }
        if (horizontal) {
            for (int index = 0; index < count; index++) {
                // Each page is fitted inside the view and centred in its own column. For example,
                // a 600×800 point page in a 1080×1920 view uses scale min(1.8, 2.4) = 1.8, giving
                // 1080×1440 at top 240.
                float scale = Math.min(viewWidth / document.pageWidths[index], viewHeight / document.pageHeights[index]);
                pageWidth[index] = document.pageWidths[index] * scale;
                pageHeight[index] = document.pageHeights[index] * scale;
                int col = rightToLeft ? count - 1 - index : index;
                pageLeft[index] = col * viewWidth + (viewWidth - pageWidth[index]) / 2;
                pageTop[index] = (viewHeight - pageHeight[index]) / 2;
            }
            contentWidth = (float) count * viewWidth;
            contentHeight = viewHeight;
        } else {
            // Vertical pages take the full view width with their height from the page aspect
            // ratio, stacked from topPadding with 6 dp gaps. The trailing gap and bottomPadding
            // are included in contentHeight.
            float gap = 6 * density, y = topPadding;
            for (int index = 0; index < count; index++) {
                pageWidth[index] = viewWidth;
                pageHeight[index] = viewWidth / document.pageWidths[index] * document.pageHeights[index];
                pageLeft[index] = 0; pageTop[index] = y;
                y += pageHeight[index] + gap;
            }
            contentWidth = viewWidth;
            contentHeight = y + bottomPadding;
        }
        // The captured or requested anchor is restored against the new geometry, then cleared so
        // later relayouts capture a fresh one.
        if (pendingPage >= 0) {
            scrollToPage(pendingPage, pageFraction);
            pendingPage = -1;
        }
        clampScroll();
        notifyPageChanged();
    }

    // ── decoder requests ────────────────────────────────────────────

    public final int pageBitmapWidth(int index) {
        // The decode size is limited to 3.5 million pixels of the zoom-1 page size, with both
        // sides scaled by the square root. A 1080×1440 page (about 1.56 M) stays 1080 wide. A
        // 2000×2500 page (5 M) scales by about 0.837, giving width 1673.
        float points = pageWidth[index] * pageHeight[index];
        float scale = points > 3_500_000f ? (float) Math.sqrt(3_500_000f / points) : 1f;
        return Math.max(1, Math.round(pageWidth[index] * scale));
    }

    public final void requestPageBitmap(int index) {
        // A page with a task in flight is not requested again.
        if (pendingLoads.contains(index)) return;
        int width = pageBitmapWidth(index);
        Bitmap cached = bitmapCache.get(index);
        // A cached bitmap within 15% of the wanted width is kept. For width 1080, cached widths
        // from 918 to 1242 are accepted.
        if (cached != null && Math.abs(cached.getWidth() - width) <= width * 0.15f) return;
        // The height follows the page's laid-out aspect ratio, with at least one pixel.
        int height = Math.max(1, Math.round(width * pageHeight[index] / pageWidth[index]));
        pendingLoads.add(index);
        // The task is built from the source current at posting time and sent to that source's
        // worker handler.
        PdfPageSource source = document;
        source.workerHandler.post(new PageRenderTask(source, index, width, height));
    }

    // ── drawing ─────────────────────────────────────────────────────

    public final void updateVisibleRange() {
        if (horizontal) {
            // The columns under the left and right view edges are mapped to page indices. They are
            // then ordered, because RTL makes the first index larger.
            int first = toDisplayIndex((int) Math.floor(scrollX / zoom / viewWidth));
            int last = toDisplayIndex((int) Math.floor((scrollX + viewWidth) / zoom / viewWidth));
            firstVisible = Math.min(first, last);
            lastVisible = Math.max(first, last);
        } else {
            // The pages under the top and bottom edges, inclusive. A page whose top lies exactly
            // in a gap is still included.
            firstVisible = findPage(scrollY / zoom);
            lastVisible = findPage((scrollY + viewHeight) / zoom);
        }
    }

    public final void trimCache() {
        // Drops cached bitmaps outside the visible range, or all of them when there is no layout.
        // The loop walks a snapshot of the keys rather than the live cache.
        for (int index : bitmapCache.snapshot().keySet()) {
            if (pageLeft == null || index < firstVisible || index > lastVisible) bitmapCache.remove(index);
        }
        // Walks backwards so removeAt does not shift entries that have not been checked yet.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            int index = overlays.keyAt(i);
            if (pageLeft == null || index < firstVisible || index > lastVisible) overlays.removeAt(i);
        }
    }

    public final boolean isHandleVisible() {
        // The handle appears only when the zoomed content is more than three screens long along
        // the scroll axis.
        return showHandle && document != null && pageLeft != null
                && (horizontal ? contentWidth * zoom > viewWidth * 3 : contentHeight * zoom > viewHeight * 3);
    }

    public final float handleAlpha() {
        // Stays opaque while dragging. Otherwise it fades with time since lastInteraction: for
        // example, 1650 ms gives 1 − 150/300 = 0.5.
        if (handleDragging) return 1f;
        long elapsed = SystemClock.uptimeMillis() - lastInteraction;
        if (elapsed < HANDLE_HIDE_MS) return 1f;
        if (elapsed < HANDLE_HIDE_MS + HANDLE_FADE_MS) return 1f - (elapsed - HANDLE_HIDE_MS) / (float) HANDLE_FADE_MS;
        return 0f;
    }

    public final void scheduleTileRequest() {
        // Only one tile request is queued at a time; each call restarts the 120 ms delay.
        removeCallbacks(tileRequestTask);
        postDelayed(tileRequestTask, 120);
    }

    /**
     * Draws each frame in four passes: page backgrounds, bitmaps and tiles; then form fields and
     * annotations; then cache growth and decode requests; then the fading pill and handle.
     */
    @Override public final void onDraw(Canvas canvas) {
        canvas.drawColor(nightMode ? 0xFF1F0E08 : 0xFFE9DCD6);
        // Before layout only the background colour is drawn.
        if (document == null || pageLeft == null) return;
        updateVisibleRange();
        for (int index = firstVisible; index <= lastVisible; index++) {
            pageBounds(index, pageRect);
            // The visible range can include a page just past an edge, so fully off-screen pages
            // are skipped.
            if (!(pageRect.right < 0f) && !(pageRect.left > viewWidth) && !(pageRect.bottom < 0f) && !(pageRect.top > viewHeight)) {
                // The blank page colour shows until a bitmap arrives. The bitmap is then stretched
                // into pageRect whatever its decoded size.
                canvas.drawRect(pageRect, pageBackgroundPaint);
                Bitmap bitmap = bitmapCache.get(index);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, pageRect, bitmapPaint);
                }
                // sharper rendering of the zoomed-in part of the page
                Tile tile = overlays.get(index);
                if (tile != null) {
                    RectF bounds = tile.bounds;
                    // Tile bounds are fractions of the page. For example, a page spanning x 100 to
                    // 1180 with bounds.left 0.25 places the tile at x 370.
                    overlayRect.set(pageRect.width() * bounds.left + pageRect.left,
                            pageRect.height() * bounds.top + pageRect.top,
                            pageRect.width() * bounds.right + pageRect.left,
                            pageRect.height() * bounds.bottom + pageRect.top);
                    canvas.drawBitmap(tile.bitmap, null, overlayRect, bitmapPaint);
                }
            }
        }
        // This pass runs after every page is drawn, so fields and annotations are drawn above any
        // page content or tile.
        if (layer != null) {
            for (int index = firstVisible; index <= lastVisible; index++) {
                pageBounds(index, hitRect);
                if (!(hitRect.right < 0f) && !(hitRect.left > viewWidth) && !(hitRect.bottom < 0f) && !(hitRect.top > viewHeight)) {
                    AnnotationManager overlay = (AnnotationManager) layer;
                    float pointsWidth = overlay.document.pageWidths[index];
                    // scale is screen pixels per PDF point. For example, a 612 point page drawn
                    // 1224 px wide gives 2.
                    float scale = hitRect.width() / pointsWidth;
                    AnnotationUtils forms = overlay.formFields;
                    if (forms != null) {
                        List<AnnotationTextCache> widgets = forms.widgetsByPage.get(index);
                        if (widgets != null) {
                            for (AnnotationTextCache widget : widgets) {
                                // One shared rectangle is reused for each widget, so its value is
                                // valid only within this iteration.
                                RectF fieldRect = overlay.tempRect;
                                RectF bounds = widget.bounds;
                                fieldRect.set(hitRect.width() * bounds.left + hitRect.left,
                                        hitRect.height() * bounds.top + hitRect.top,
                                        hitRect.width() * bounds.right + hitRect.left,
                                        hitRect.height() * bounds.bottom + hitRect.top);
                                // While tool 4 is active, editable fields are shaded with the
                                // overlay fill paint.
                                if (overlay.toolActive && overlay.tool == 4 && !widget.field.readOnly) {
                                    canvas.drawRect(fieldRect, overlay.fillPaint);
                                }
                                FormField field = widget.field;
                                int type = field.type;
                                if (type != 2 && type != 3) {
                                    // The font size is worked out in PDF points from the field
                                    // height in points, then multiplied by scale to get pixels.
                                    float fontSize = AnnotationUtils.fontSizeOf(field, fieldRect.height() / scale);
                                    AnnotationUtils.drawText(canvas, field.getDisplayValue(), fieldRect, fontSize * scale,
                                            field.alignment, field.multiline, widget);
                                    continue;
                                }
                                String onValue = widget.onValue;
                                // Check boxes and radio buttons draw a mark only when the field
                                // value equals this widget's on-value. Otherwise nothing is drawn
                                // for them.
                                if (onValue != null && onValue.equals(field.value)) {
                                    if (field.type == 2) {
                                        // checked check box: a tick mark
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor(0xFF000000);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setStrokeCap(Paint.Cap.ROUND);
                                        paint.setStrokeJoin(Paint.Join.ROUND);
                                        float size = Math.min(fieldRect.width(), fieldRect.height());
                                        // The stroke is 13% of the field's smaller side. The tick
                                        // runs from the left arm down to a point below centre,
                                        // then up to the right.
                                        paint.setStrokeWidth(0.13f * size);
                                        float centerX = fieldRect.centerX();
                                        float centerY = fieldRect.centerY();
                                        float arm = size * 0.32f;
                                        Path path = new Path();
                                        path.moveTo(centerX - arm, centerY);
                                        path.lineTo(centerX - 0.3f * arm, 0.7f * arm + centerY);
                                        path.lineTo(centerX + arm, centerY - arm * 0.75f);
                                        canvas.drawPath(path, paint);
                                        continue;
                                    }
                                    // selected radio button: a filled dot
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setColor(0xFF000000);
                                    // The dot radius is a quarter of the smaller side.
                                    canvas.drawCircle(fieldRect.centerX(), fieldRect.centerY(),
                                            Math.min(fieldRect.width(), fieldRect.height()) * 0.25f, paint);
                                }
                            }
                        }
                    }
                    List<Annotation> annotations = overlay.pageAnnotations.get(index);
                    if (annotations != null) {
                        for (Annotation annotation : annotations) {
                            overlay.drawAnnotation(canvas, annotation, hitRect, scale, pointsWidth);
                        }
                    }
                    Annotation current = overlay.activeStroke;
                    // The stroke being drawn is not yet in pageAnnotations, so it is drawn here.
                    // This is skipped for tool 5, whose active stroke only marks an erase gesture.
                    if (current != null && current.page == index && overlay.tool != 5) {
                        overlay.drawAnnotation(canvas, current, hitRect, scale, pointsWidth);
                    }
                }
            }
        }
        int count = document.pageCount;
        // The range published to the document is two pages wider than the visible range on each
        // side, clamped to valid pages.
        document.visibleFirst = Math.max(0, firstVisible - 2);
        document.visibleLast = Math.min(count - 1, lastVisible + 2);
        int first = document.visibleFirst;
        int last = document.visibleLast;
        long bytes = 0L;
        for (int index = first; index <= last; index++) {
            int width = pageBitmapWidth(index);
            // Assumes 4 bytes per pixel. For example, five 1080×1440 pages need 31,104,000 bytes,
            // and adding a quarter gives 38,880,000.
            bytes += (long) width * Math.max(1, Math.round(width * pageHeight[index] / pageWidth[index])) * 4L;
        }
        // grow the cache so the pages around the viewport fit, with a quarter to spare
        long needed = Math.min(bytes / 4L + bytes, Math.min(Runtime.getRuntime().maxMemory() / 4L, 0xC000000L));
        // The cache only grows here and never shrinks.
        if (needed > bitmapCache.maxSize()) {
            bitmapCache.resize((int) needed);
        }
        if (SystemClock.uptimeMillis() >= nextPrefetchTime) {
            // Visible pages are requested first, then neighbours one and two pages away, after
            // before before at each distance.
            for (int index = firstVisible; index <= lastVisible; index++) {
                requestPageBitmap(index);
            }
            for (int distance = 1; distance <= 2; distance++) {
                int after = lastVisible + distance;
                if (after < count) {
                    requestPageBitmap(after);
                }
                int before = firstVisible - distance;
                if (before >= 0) {
                    requestPageBitmap(before);
                }
            }
            // touch the visible pages so they stay the most recently used entries
            for (int index = firstVisible; index <= lastVisible; index++) {
                bitmapCache.get(index);
            }
        }
        float alpha = handleAlpha();
        // Once fully faded, the pill and handle are skipped and no further redraws are scheduled
        // for them.
        if (!(alpha <= 0f)) {
            long elapsed = SystemClock.uptimeMillis() - lastInteraction;
            if (!handleDragging) {
                // Removing the pending task first keeps at most one wake-up queued however often
                // the view redraws.
                removeCallbacks(invalidateTask);
                if (elapsed < HANDLE_HIDE_MS) {
                    // One 16 ms frame past HANDLE_HIDE_MS, so the next redraw lands
                    // just after the fade starts. During the fade the view redraws every frame
                    // until alpha reaches 0.
                    postDelayed(invalidateTask, HANDLE_HIDE_MS + 16 - elapsed);
                } else {
                    postInvalidateOnAnimation();
                }
            }
            int alphaByte = Math.round(alpha * 255f);
            if (showNumber) {
                int page = displayedPage();
                // The localized string is rebuilt only when the page changes or setFa resets
                // lastPageNumber.
                if (page != lastPageNumber) {
                    lastPageNumber = page;
                    Context context = getContext();
                    // Shows the page 1-based together with the total.
                    String current = FileUtils.localizeDigits(String.valueOf(page + 1), farsi);
                    pageText = context.getString(R.string.page_pill, current,
                            FileUtils.localizeDigits(String.valueOf(document.pageCount), farsi));
                }
                float pillHeight = 30f * density;
                // The pill is 30 dp tall and 28 dp wider than the text. It sits 36 dp above the
                // bottom in horizontal mode and 20 dp in vertical mode.
                float pillWidth = 28f * density + textPaint.measureText(pageText);
                float bottom = viewHeight - (horizontal ? 36 : 20) * density;
                float centerX = viewWidth / 2f;
                float halfWidth = pillWidth / 2f;
                pillRect.set(centerX - halfWidth, bottom - pillHeight, centerX + halfWidth, bottom);
                pillPaint.setColor(0xFF3A0F00);
                pillPaint.setAlpha(Math.round(alphaByte * 0.8f));
                float radius = pillHeight / 2f;
                canvas.drawRoundRect(pillRect, radius, radius, pillPaint);
                textPaint.setAlpha(alphaByte);
                // Subtracting half of (ascent + descent) puts the text's vertical centre on the
                // pill's centre line.
                canvas.drawText(pageText, pillRect.centerX(),
                        pillRect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            }
            if (isHandleVisible()) {
                // Recomputes the handle position because the scroll may have changed since the
                // last draw.
                updateHandle();
                handlePaint.setAlpha(Math.round(alphaByte * 0.85f));
                float radius = Math.min(handleRect.width(), handleRect.height()) / 2f;
                canvas.drawRoundRect(handleRect, radius, radius, handlePaint);
            }
        }
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        // Without a layout every event is consumed and ignored.
        if (document == null || pageLeft == null) return true;
        if (editing && layer != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                int index = pageAt(event.getX(), event.getY());
                if (index >= 0) {
                    pageBounds(index, hitRect);
                    // The touch is converted to fractions of the page under the finger. For
                    // example, a touch at x 640 on a page spanning 100 to 1180 gives fx 0.5.
                    float fx = (event.getX() - hitRect.left) / hitRect.width();
                    float fy = (event.getY() - hitRect.top) / hitRect.height();
                    AnnotationManager overlay = (AnnotationManager) layer;
                    // drawing tools start right away; the text tool only grabs a note under the finger
                    boolean startGesture = overlay.toolActive
                            && (overlay.tool == 2 || overlay.tool == 1 || overlay.tool == 5);
                    if (!startGesture && overlay.tool == 3) {
                        TextAnnotation hit = null;
                        List<Annotation> annotations = overlay.pageAnnotations.get(index);
                        if (annotations != null) {
                            float pointsWidth = overlay.document.pageWidths[index];
                            float pointsHeight = overlay.document.pageHeights[index];
                            // Notes are hit-tested topmost first, in reverse list order, with 6
                            // points of slop around each note's box in PDF points.
                            for (int i = annotations.size() - 1; i >= 0; i--) {
                                Annotation annotation = annotations.get(i);
                                if (annotation instanceof TextAnnotation) {
                                    TextAnnotation note = (TextAnnotation) annotation;
                                    float left = note.computeX(pointsWidth) * pointsWidth;
                                    float top = note.y * pointsHeight;
                                    float px = fx * pointsWidth;
                                    float py = fy * pointsHeight;
                                    if (px >= left - 6f && px <= left + note.width + 6f
                                            && py >= top - 6f && py <= top + note.height + 6f) {
                                        hit = note;
                                        break;
                                    }
                                }
                            }
                        }
                        if (hit != null) {
                            overlay.activeText = hit;
                            float noteX = hit.x;
                            // The offset between the note origin and the finger is stored in page
                            // fractions, so dragging keeps the grab point under the finger.
                            overlay.dragOffsetX = noteX - fx;
                            float noteY = hit.y;
                            overlay.dragOffsetY = noteY - fy;
                            overlay.dragStartX = noteX;
                            overlay.dragStartY = noteY;
                            overlay.moved = false;
                            startGesture = true;
                        }
                    }
                    // Any fling is stopped so the page stays still under the stroke.
                    if (startGesture) {
                        scroller.forceFinished(true); scrollAnimating = false;
                        dragging = true; activePage = index;
                        if (overlay.activeText == null) {
                            int tool = overlay.tool;
                            // Tool 5 starts an empty stroke as a marker and erases at the touch
                            // point at once.
                            if (tool == 5) {
                                PathAnnotation marker = new PathAnnotation();
                                overlay.activeStroke = marker;
                                marker.page = index;
                                overlay.eraseAt(index, fx, fy);
                            } else {
                                PathAnnotation stroke = new PathAnnotation();
                                stroke.page = index;
                                boolean highlighter = tool == 1;
                                stroke.highlighter = highlighter;
                                stroke.color = highlighter ? overlay.highlighterColor : overlay.inkColor;
                                stroke.width = highlighter ? overlay.highlighterWidth : overlay.inkWidth;
                                stroke.addPoint(fx, fy);
                                if (stroke.highlighter) {
                                    stroke.addPoint(fx, fy);
                                }
                                overlay.activeStroke = stroke;
                            }
                        }
                        // Consuming the DOWN here keeps the gesture and scale detectors from
                        // starting a scroll. When no tool takes the touch, it falls through to
                        // normal scrolling.
                        return true;
                    }
                }
            } else if (dragging) {
                // A second finger cancels the stroke. The event then falls through to the
                // detectors so a pinch can begin.
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    dragging = false;
                    ((AnnotationManager) layer).finishGesture(true);
                } else {
                    // These fractions can go below 0 or above 1 when the finger leaves the
                    // starting page.
                    pageBounds(activePage, hitRect);
                    float fx = (event.getX() - hitRect.left) / hitRect.width();
                    float fy = (event.getY() - hitRect.top) / hitRect.height();
                    if (action == MotionEvent.ACTION_MOVE) {
                        ((AnnotationManager) layer).moveGesture(fx, fy); invalidate();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // On UP or CANCEL the final point is applied first. finishGesture is told
                        // whether the gesture was cancelled.
                        dragging = false;
                        ((AnnotationManager) layer).moveGesture(fx, fy);
                        ((AnnotationManager) layer).finishGesture(action == MotionEvent.ACTION_CANCEL);
                        invalidate();
                    }
                    return true;
                }
            }
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tapConsumed = false;
            float x = event.getX(), y = event.getY();
            // The handle can be grabbed only while it is showing. A touch counts when it is within
            // a 30 dp band at the bottom (horizontal) or 36 dp at the right (vertical), and within
            // 14 dp of the handle along its length.
            if (isHandleVisible() && handleAlpha() > 0f) {
                updateHandle();
                float slop = 14 * density;
                boolean onHandle = horizontal
                        ? y >= viewHeight - 30 * density && x >= handleRect.left - slop && x <= handleRect.right + slop
                        : x >= viewWidth - 36 * density && y >= handleRect.top - slop && y <= handleRect.bottom + slop;
                if (onHandle) {
                    handleDragging = true;
                    scroller.forceFinished(true); scrollAnimating = false;
                    handleOffset = (horizontal ? event.getX() : event.getY()) - (horizontal ? handleRect.left : handleRect.top);
                    return true;
                }
            }
        }
        if (handleDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                float position = horizontal ? event.getX() : event.getY();
                // The inverse of updateHandle. For example, with min 108, max 1896 and the handle
                // edge at 1002, fraction 0.5 scrolls to half the scroll range.
                float fraction = Math.max(0, Math.min(1, handleMax > handleMin
                        ? (position - handleOffset - handleMin) / (handleMax - handleMin) : 0));
                if (horizontal) scrollX = fraction * (contentWidth * zoom - viewWidth);
                else scrollY = fraction * (contentHeight * zoom - viewHeight);
                clampScroll(); notifyPageChanged(); invalidate();
                // The listener is used as a ReaderActivity for its fast-scroll callback.
                if (listener != null) ((ReaderActivity) listener).onFastScroll();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handleDragging = false;
                lastInteraction = SystemClock.uptimeMillis();
                // In paged mode at about zoom 1, releasing the handle snaps to the nearest page.
                if (horizontal && zoom < 1.02f) snapToPage(0);
                scheduleTileRequest();
                invalidate();
            }
            return true;
        }
        // Both detectors see every remaining event, so pinching and panning can overlap.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The snap is skipped when a tap consumed the gesture or a pinch is still in progress.
            // Tiles are requested once the finger lifts.
            if (!tapConsumed && horizontal && zoom < 1.02f && !scaleDetector.isInProgress()) snapToPage(0);
            scheduleTileRequest();
        }
        return true;
    }

    @Override public final void computeScroll() {
        // Drives both fling and snap animations from the same scroller, clamping each frame.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            clampScroll();
            notifyPageChanged();
            postInvalidateOnAnimation();
        } else if (scrollAnimating) {
            // The end of an animation is handled once, when the tile request is scheduled.
            scrollAnimating = false;
            scheduleTileRequest();
        }
    }

    @Override public final void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        // The anchor is captured with the old size, before viewWidth changes. On the first call
        // viewWidth is 0, so nothing is captured.
        captureAnchor();
        viewWidth = width;
        viewHeight = height;
        // Overlay tiles are dropped. Cached page bitmaps are kept and stretched into pageRect
        // until requestPageBitmap finds their width off by more than 15%.
        overlays.clear();
        relayout();
        scheduleTileRequest();
    }

    public final void captureAnchor() {
        // An existing pending target is never overwritten.
        if (document == null || pageLeft == null || pendingPage >= 0 || viewWidth == 0) return;
        float[] anchor = currentAnchor();
        pendingPage = (int) anchor[0];
        pageFraction = anchor[1];
    }

    public void setBottomPadding(int value) {
        // The position is captured before the padding changes, so relayout restores the same
        // reading line.
        if (value != bottomPadding) {
            captureAnchor(); bottomPadding = value; relayout(); invalidate();
        }
    }

    public void setTopPadding(int value) {
        // Same as setBottomPadding, so changing the top bar keeps the reading line in place.
        if (value != topPadding) {
            captureAnchor(); topPadding = value; relayout(); invalidate();
        }
    }

    public void setEditing(boolean value) {
        // Toggling the mode cancels any stroke in progress.
        if (dragging && layer != null) ((AnnotationManager) layer).finishGesture(true);
        dragging = false;
        editing = value;
        invalidate();
    }

    public void setLayer(AnnotationOverlay value) {
        layer = value;
        invalidate();
    }

    public void setListener(PageListener value) {
        listener = value;
    }

    public void setFa(boolean value) {
        // Resetting lastPageNumber rebuilds the pill text with the new digit style on the next
        // draw.
        farsi = value;
        lastPageNumber = -1;
        invalidate();
    }

    public void setShowNumber(boolean value) {
        showNumber = value;
        invalidate();
    }

    public void setShowHandle(boolean value) {
        showHandle = value;
        invalidate();
    }

    public final void applyColorMode(boolean night, boolean invert) {
        // night sets the background and handle colours. invert separately sets the page bitmap
        // filter and the blank-page colour.
        nightMode = night;
        bitmapPaint.setColorFilter(invert ? invertFilter : null);
        pageBackgroundPaint.setColor(invert ? 0xFF0A0A0A : 0xFFFFFFFF);
        handlePaint.setColor(night ? 0xFFE8603A : 0xFFD9350A);
        invalidate();
    }
}
