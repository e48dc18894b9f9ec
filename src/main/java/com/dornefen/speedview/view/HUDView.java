/*
 * Draws the current speed as one large number centred in the view, or three dashes when the speed
 * equals SPEED_NA. In HUD mode, which is on by default, the canvas is flipped upside down before
 * drawing. Units and the HUD flag are read from the default shared preferences once, in init.
 * onSpeedChanged only stores the m/s value and calls invalidate, and onDraw converts it on each
 * draw.
 */
package com.dornefen.speedview.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.dornefen.speedview.Constants;
import com.dornefen.speedview.R;
import com.dornefen.speedview.util.HelperUtils;

/**
 * A very basic display with the current speed
 */
public class HUDView extends View {
    private Paint textPaint;

    private float speed;
    private int units;
    private boolean hudViewPref;
    private boolean speedWarnPref;
    private int limit;
    private float density;

    public HUDView(Context context) {
        super(context);
        init();
    }

    public HUDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // speedvalue calculation
        int displaySpeed = HelperUtils.getDisplaySpeed(speed, units);
        String speedValueStr;
        // A speed of SPEED_NA marks no fix, and the digits are replaced by dashes.
        if (speed != Constants.SPEED_NA) {
            speedValueStr = displaySpeed + "";
        } else {
            speedValueStr = "---";
        }

        // Three-digit speeds are drawn at 180 dp instead of 200 dp.
        float fontPixels = 200 * density;
        if (displaySpeed >= 100) {
            fontPixels = 180 * density;
        }
        textPaint.setTextSize(fontPixels);
        // Glyph height comes from the font metrics, where ascent is negative. The baseline is then
        // placed (height - textHeight)/2 above the bottom: with a 400 px view and 140 px text it
        // sits at 270 px.
        int textHeight = (int) (-textPaint.ascent() - textPaint.descent());
        if (hudViewPref) {
            // rotate and mirror the canvas for HUD mode
            canvas.rotate(180f, canvas.getWidth() / 2, canvas.getHeight() / 2);
            // Rotating 180 degrees about the centre and then mirroring x gives a vertical flip: a
            // point (x, y) lands at (width + x, height - y), so drawing at x = -width/2 still
            // centres the text horizontally.
            canvas.scale(-1, 1);
            canvas.drawText(speedValueStr,
                    -canvas.getWidth() / 2,
                    canvas.getHeight() - (canvas.getHeight() - textHeight) / 2,
                    textPaint);
        } else {
            canvas.drawText(speedValueStr,
                    canvas.getWidth() / 2,
                    canvas.getHeight() - (canvas.getHeight() - textHeight) / 2,
                    textPaint);
        }
    }

    /**
     * Updates the displayed speed
     *
     * @param speed Speed in m/s
     */
    public void onSpeedChanged(float speed) {
        this.speed = speed;
        invalidate();
    }

    private void init() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        hudViewPref = pref.getBoolean(getContext().getString(R.string.pref_hud_view), true);
        speedWarnPref = pref.getBoolean(getContext().getString(R.string.pref_speed_warning), false);
        // The units preference is stored as a string and parsed here; the default "0" is MPH.
        units = Integer.valueOf(pref.getString(getContext().getString(R.string.pref_speed_units), "0"));

        density = getResources().getDisplayMetrics().density;
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
    }
}
