/*
 * Draws a progress strip of equal tabs, one per page, each coloured by its position relative to
 * the current page. A tap is mapped back to a page index for the listener. The owner sets the page
 * count and the current page, and each setter forces a redraw.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of one tab per wizard page: pages before the current one, the current one and the pages
 * after it each in their own colour. Tapping a tab selects its page.
 */
public class StepPagerStrip extends View {

    /**
     * The gap between tabs, in raw pixels, taken off each tab's right edge.
     */
    private static final int GAP = 4;
    private static final int TAB_HEIGHT_DP = 4;

    private int pageCount;
    private int currentPage;
    private OnPageSelectedListener onPageSelectedListener;
    private final Paint previousPaint = new Paint();
    private final Paint currentPaint = new Paint();
    private final Paint nextPaint = new Paint();

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        previousPaint.setColor(Color.rgb(0x66, 0x99, 0xcc));
        currentPaint.setColor(Color.rgb(0x00, 0x66, 0xcc));
        nextPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts the 4 dp tab height to pixels (8 px at density 2.0), then adds vertical
        // padding, as far as the parent allows.
        int tabHeight = (int) (TAB_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getPaddingTop() + tabHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        // Taking at least 1 avoids a division by zero, and with no pages the loop draws nothing.
        // For example, 400 px of content and 4 pages give 100 px tabs, so tab 1 covers 100 to 196.
        float tabWidth = (float) (getWidth() - left - getPaddingRight()) / Math.max(pageCount, 1);
        for (int i = 0; i < pageCount; i++) {
            canvas.drawRect(left + i * tabWidth, getPaddingTop(), left + (i + 1) * tabWidth - GAP, getHeight() - getPaddingBottom(),
                    i < currentPage ? previousPaint : i == currentPage ? currentPaint : nextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onPageSelectedListener != null && pageCount > 0 && getWidth() > 0) {
            // Scales x to an index: at x 250 on a 400 px strip with 4 pages, 1000 / 400 = 2.5,
            // truncated to 2. The min keeps a touch at the right edge from yielding 4.
            onPageSelectedListener.onPageStripSelected(Math.min(pageCount - 1, (int) (event.getX() * pageCount / getWidth())));
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }
}
