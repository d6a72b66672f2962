/*
 * Draws the battery level over time from a BatteryStats history: time runs left to right from the
 * first record to the last, and the level from the bottom (0) to the top (100).
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Draws the path again on every onDraw from whatever stats were set last, so a new history needs
 * only setStats.
 */
public class BatteryHistoryChart extends View {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mLevelPath = new Path();
    private BatteryStats mStats;

    public BatteryHistoryChart(Context context) {
        this(context, null);
    }

    public BatteryHistoryChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4 dp wide: the pixel width is scaled by the display density, so at density
        // 2 it is 8 px.
        mLinePaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setStats(BatteryStats stats) {
        mStats = stats;
        // invalidate() schedules onDraw. Without it the view would keep the old line until
        // something else redraws it.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A line needs two points, so with no stats or fewer than two records the view stays
        // blank.
        if (mStats == null || mStats.getHistory().size() < 2) {
            return;
        }
        List<BatteryStats.HistoryItem> history = mStats.getHistory();
        long start = history.get(0).time;
        // At least 1 ms, so records that share one time do not divide by zero; they all land at x
        // = 0.
        float span = Math.max(1, history.get(history.size() - 1).time - start);
        // The same Path object is reused on each draw, so it is reset first. Otherwise the new
        // points would join the old line.
        mLevelPath.reset();
        for (int i = 0; i < history.size(); i++) {
            // With the first record at 0 ms, the last at 3,600,000 ms and a width of 400, a record
            // at 1,800,000 ms lands at x = 200.
            float x = (history.get(i).time - start) * getWidth() / span;
            // Canvas y grows downward, so level 100 maps to the top and level 0 to the bottom. At
            // height 200, level 76 gives y = 48.
            float y = getHeight() - history.get(i).level * getHeight() / 100f;
            if (i == 0) {
                mLevelPath.moveTo(x, y);
            } else {
                mLevelPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mLevelPath, mLinePaint);
    }
}
