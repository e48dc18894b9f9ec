package com.dornefen.speedview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dornefen.speedview.R;
import com.dornefen.speedview.util.DisplayUnits;
import com.dornefen.speedview.util.HelperUtils;

/**
 * A view for the speed over time graph
 */
public class GraphView extends View {
    private final static String LOG_TAG = GraphView.class.getSimpleName();

    private Bitmap background;
    private Paint paint;
    private Paint paintLine;

    /**
     * Ring buffer of speedArrayX + 1 samples. arrayPointer is the next slot to write, which is
     * also the oldest sample.
     */
    private int[] speedArray;
    private int speedArrayX;
    private int arrayPointer;
    private float graphScale = 1f;
    private float density;
    private int units = DisplayUnits.MPH;

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(background, 0, 0, paint);
        int pt = 2;
        int yMax = getHeight() - pt;
        int prevValue = yMax;
        int j;
        // Walks the ring from the oldest sample at arrayPointer to the newest, wrapping j past the
        // end. i doubles as the x pixel column.
        for (int i = 0; i <= speedArrayX; i++) {
            j = arrayPointer + i;
            if (j > speedArrayX) {
                j -= speedArrayX + 1;
            }
            if (i == 0) {
                prevValue = speedArray[j];
            }
            // Values above the current scale are clamped to the top margin pt rather than drawn
            // outside the view.
            float y = yMax - (speedArray[j] * graphScale * density);
            if (y < pt) y = pt;
            float prevY = yMax - (prevValue * graphScale * density);
            if (prevY < pt) prevY = pt;
            // Each segment joins the previous sample at x = i to this one at x = i + 1. The first
            // sample has no predecessor, so it starts at its own value.
            canvas.drawLine(i + 1, y, i == 0 ? 1 : i, prevY, paintLine);
            prevValue = speedArray[j];
        }
    }

    public void setUnits(int units) {
        this.units = units;
        invalidate();
    }

    /**
     * Updates the graph with the latest speed
     */
    public void onSpeedChanged(float speed) {
        // Samples are stored already converted to display units, so a units change affects only
        // later samples.
        speedArray[arrayPointer] = HelperUtils.getDisplaySpeed(speed, units);
        arrayPointer++;
        if (arrayPointer > speedArrayX) {
            arrayPointer = 0;
        }
        computeGraphScale();
        invalidate();
    }

    /**
     * Returns an hexa formated array
     */
    public String getHexArray() {
        StringBuilder arrStr = new StringBuilder((speedArrayX + 1) * 2);
        for (int i = 0; i <= speedArrayX; i++) {
            // Values are kept within 0 to 250 so each fits in two hex digits (a negative test
            // speed would give eight). setHexArray reads back exactly two digits per sample.
            String hex = Integer.toHexString(Math.max(0, Math.min(250, speedArray[i])));
            if (speedArray[i] < 16) {
                hex = "0" + hex;
            }
            arrStr.append(hex);
        }
        return arrStr.toString();
    }

    /**
     * Sets the graph from an hex formated string, if exists previous values are replaced
     *
     * @param arr Hex formated String
     */
    public void setHexArray(String arr) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i <= speedArrayX && i * 2 + 2 <= arr.length(); i++) {
            // Two hex characters per slot; a string saved one slot shorter leaves the last slot
            // at 0. arrayPointer is left unchanged here.
            speedArray[i] = Integer.parseInt(arr.substring((i * 2), (i * 2) + 2), 16);
        }
        computeGraphScale();
        invalidate();
    }

    public void setArrayPointer(int arrayPointer) {
        this.arrayPointer = arrayPointer;
    }

    public int getArrayPointer() {
        return arrayPointer;
    }

    public float getGraphScale() {
        return graphScale;
    }

    /**
     * We autoscale graph by finding the maximum value in the array
     */
    private void computeGraphScale() {
        int maxValue = 0;
        // Scans the newest 101 samples, counting back from the slot just before arrayPointer.
        for (int i = speedArrayX; i >= speedArrayX - 100; i--) {
            int j = arrayPointer + i;
            if (j > speedArrayX) {
                j -= speedArrayX + 1;
            }
            if (speedArray[j] > maxValue) {
                maxValue = speedArray[j];
            }
        }
        // Larger maxima get smaller scales. A maximum of 120 gives 1/2, so at density 2 it plots
        // 120 px high.
        if (maxValue >= 400) {
            graphScale = 1 / 8f;
        } else if (maxValue >= 200) {
            graphScale = 1 / 4f;
        } else if (maxValue >= 100) {
            graphScale = 1 / 2f;
        } else if (maxValue >= 50) {
            graphScale = 1;
        } else {
            graphScale = 2;
        }
    }

    private void init() {
        background = BitmapFactory.decodeResource(getResources(), R.drawable.graph_grid_bg);
        density = getResources().getDisplayMetrics().density;
        // One sample per pixel column across 265 dp, e.g. 795 columns at density 3.
        speedArrayX = (int) (265 * density);
        speedArray = new int[speedArrayX + 1];
        for (int i = 0; i < speedArray.length; i++) {
            speedArray[i] = 0;
        }
        paint = new Paint();
        paint.setARGB(0xFF, 50, 50, 50);
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(1f);
        paintLine.setColor(Color.parseColor("#00BCD4"));
    }
}
