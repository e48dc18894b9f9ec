/*
 * Draws a circular speedometer with a 290-degree track, a fill arc scaled to the current speed, a
 * fixed pointer, the bearing, the speed number, a units label and an odometer distance. Callers
 * push state through updateSpeed, updateDistance and setUnits, and each one stores values and
 * calls invalidate. Speed arrives in m/s and is converted on every draw, so changing units
 * rescales both the number and the arc. Paints, ovals and the path are built once in init and
 * reused; updateSpeed only recolours them.
 */
package com.dornefen.speedview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dornefen.speedview.Constants;
import com.dornefen.speedview.R;
import com.dornefen.speedview.util.DisplayUnits;
import com.dornefen.speedview.util.HelperUtils;

/**
 * A circular speedometer view
 */
public class SpeedometerView extends View {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = SpeedometerView.class.getSimpleName();

    /**
     * The outer oval spans 5 to 255 dp, centred at 130 dp, so the arcs line up with the text,
     * which is centred on getWidth()/2, only when the view is about 260 dp wide.
     */
    private RectF outerOval;
    private Paint outerArcPaint;

    private RectF innerOval;
    private Paint innerArcPaint;
    private Paint fillArcPaint;

    private Path pointerPath;
    private Paint pointerPaint;

    private Paint bearingPaint;
    private Paint speedPaint;
    private Paint unitsPaint;

    private Bitmap odometerBitmap;
    private Paint distancePaint;

    private float density;
    /**
     * One of the DisplayUnits codes; it picks the conversion factor, the sweep scale, the label
     * and the distance unit.
     */
    private int units;
    /**
     * SPEED_NA means no fix. Both onDraw and updateSpeed switch appearance on this value.
     */
    private float speed;
    private float bearing;
    /**
     * Distance in metres, formatted by HelperUtils.getDistanceString without a unit suffix.
     */
    private float distance = 0;

    public SpeedometerView(Context context) {
        super(context);
        // density must be set before init, because every size and coordinate there is multiplied
        // by it; starting at SPEED_NA draws the no-fix face until the first updateSpeed.
        density = getResources().getDisplayMetrics().density;
        units = DisplayUnits.MPH;
        speed = Constants.SPEED_NA;
        bearing = 0;
        init();
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        units = DisplayUnits.MPH;
        speed = Constants.SPEED_NA;
        bearing = 0;
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a fix, both tracks, the fill and the live bearing are drawn; without one, the outer
        // arc and the fill are skipped and "NO FIX" takes the bearing's place.
        if (speed != Constants.SPEED_NA) {
            int displaySpeed = HelperUtils.getDisplaySpeed(speed, units);
            // Arcs start at 125 degrees, measured clockwise from three o'clock, and sweep 290,
            // ending at 55 degrees, which leaves a 70-degree gap centred at the bottom.
            canvas.drawArc(outerOval, 125, 290, false, outerArcPaint);
            canvas.drawArc(innerOval, 125, 290, false, innerArcPaint);
            canvas.drawArc(innerOval, 125, getSweepAngle(displaySpeed), false, fillArcPaint);
            canvas.drawPath(pointerPath, pointerPaint);
            String bearingText = HelperUtils.getBearingString(bearing);
            canvas.drawText(bearingText, canvas.getWidth() / 2, 58 * density, bearingPaint);
            // Offsetting by half of descent plus ascent centres the glyphs vertically: with ascent
            // -100 and descent 25, the baseline lands 37.5 px below the middle.
            int centerY = (int) ((canvas.getHeight() / 2) - ((speedPaint.descent() + speedPaint.ascent()) / 2));
            canvas.drawText(String.valueOf(displaySpeed), canvas.getWidth() / 2, centerY, speedPaint);
        } else {
            canvas.drawArc(innerOval, 125, 290, false, innerArcPaint);
            canvas.drawPath(pointerPath, pointerPaint);
            canvas.drawText("NO FIX", canvas.getWidth() / 2, 58 * density, bearingPaint);
            int centerY = (int) ((canvas.getHeight() / 2) - ((speedPaint.descent() + speedPaint.ascent()) / 2));
            canvas.drawText("0", canvas.getWidth() / 2, centerY, speedPaint);
        }
        // The units label, odometer icon and distance are drawn in both states; the label comes
        // with its letters spaced, e.g. M P H.
        String unitStr = HelperUtils.getUnitsString(units);
        canvas.drawText(unitStr, canvas.getWidth() / 2, 195 * density, unitsPaint);
        canvas.drawBitmap(odometerBitmap, 82 * density, 222 * density, null);
        canvas.drawText(HelperUtils.getDistanceString(distance, units, false),
                canvas.getWidth() / 2, 248 * density, distancePaint);
    }

    /**
     * @param speed   Speed is in m/s
     * @param bearing Bearing in degrees
     */
    public void updateSpeed(float speed, float bearing) {
        // The colours chosen here stay on the paints until the next call, so the fix or no-fix
        // look follows the last updateSpeed call, not the speed field alone.
        this.speed = speed;
        this.bearing = bearing;
        if (speed != Constants.SPEED_NA) {
            innerArcPaint.setColor(Color.parseColor("#2600BCD4"));
            pointerPaint.setColor(Color.parseColor("#B2EBF2"));
            bearingPaint.setColor(Color.parseColor("#E0F7FA"));
            bearingPaint.setTextSize(22 * density);
            speedPaint.setColor(Color.WHITE);
        } else {
            innerArcPaint.setColor(Color.parseColor("#0D00BCD4"));
            pointerPaint.setColor(Color.parseColor("#2600BCD4"));
            bearingPaint.setColor(Color.parseColor("#00838F"));
            bearingPaint.setTextSize(16 * density);
            speedPaint.setColor(Color.parseColor("#2600BCD4"));
        }
        invalidate();
    }

    public void updateDistance(float distance) {
        this.distance = distance;
        invalidate();
    }

    public void setUnits(int units) {
        this.units = units;
        invalidate();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        outerOval = new RectF(5 * density, 5 * density, 255 * density, 255 * density);
        outerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerArcPaint.setStyle(android.graphics.Paint.Style.STROKE);
        outerArcPaint.setStrokeWidth(8 * density);
        outerArcPaint.setColor(Color.parseColor("#0D00BCD4"));

        innerOval = new RectF(13 * density, 13 * density, 248 * density, 248 * density);
        innerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerArcPaint.setStyle(android.graphics.Paint.Style.STROKE);
        innerArcPaint.setStrokeWidth(8 * density);
        innerArcPaint.setColor(Color.parseColor("#0D00BCD4"));

        fillArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillArcPaint.setStyle(android.graphics.Paint.Style.STROKE);
        fillArcPaint.setStrokeWidth(8 * density);
        fillArcPaint.setColor(Color.parseColor("#00BCD4"));

        pointerPath = new Path();
        pointerPath.setFillType(Path.FillType.EVEN_ODD);
        pointerPath.moveTo(122 * density, 36 * density);
        pointerPath.lineTo(130 * density, 28 * density);
        pointerPath.lineTo(138 * density, 36 * density);
        pointerPath.close();
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStyle(android.graphics.Paint.Style.FILL);
        pointerPaint.setColor(Color.parseColor("#2600BCD4"));

        // The bearing and speed paints, like the inner arc and the pointer, start with the values
        // the no-fix branch of updateSpeed sets, so the first frame matches speed = SPEED_NA.
        bearingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bearingPaint.setTextAlign(Paint.Align.CENTER);
        bearingPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        bearingPaint.setTextSize(16 * density);
        bearingPaint.setColor(Color.parseColor("#00838F"));

        speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        speedPaint.setTextAlign(Paint.Align.CENTER);
        speedPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        speedPaint.setTextSize(106 * density);
        speedPaint.setColor(Color.parseColor("#2600BCD4"));

        unitsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitsPaint.setTextAlign(Paint.Align.CENTER);
        unitsPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        unitsPaint.setTextSize(14 * density);
        unitsPaint.setColor(Color.parseColor("#ECEFF1"));

        odometerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_odometer);
        distancePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        distancePaint.setTextAlign(Paint.Align.CENTER);
        distancePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        distancePaint.setTextSize(20 * density);
        distancePaint.setColor(Color.parseColor("#B2EBF2"));
    }

    /**
     * @param displaySpeed Speed in the current display units
     * @return Sweep angle based on units of speed
     */
    private float getSweepAngle(int displaySpeed) {
        // Maps the display speed onto the 290-degree track with a scale for each unit, and jumps
        // to the full arc at the top of the range; any other units code gives no fill.
        switch (units) {
            case DisplayUnits.MPH:
                // use mph
                return displaySpeed < 160 ? (float) (displaySpeed * 1.8) : 290;
            case DisplayUnits.KPH:
                // use kph max of 240kph
                return displaySpeed < 240 ? (float) (displaySpeed * 1.2) : 290;
            case DisplayUnits.KNOTS:
                // use knots
                return displaySpeed < 60 ? (float) (displaySpeed * 4.8) : 290;
            default:
                return 0;
        }
    }
}
