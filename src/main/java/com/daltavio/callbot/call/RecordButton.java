/*
 * Draws the round record/play control as stacked layers and animates a progress ring around it. A
 * grey outer disc, a swept pie wedge in the record colour with a small blue tick at the top, a
 * white inner disc and an icon button with its icon cut out are painted in that order each frame.
 * setRecordState picks the icon and, while recording or playing, runs a 0–360 degree animator over
 * recordTime or playTime milliseconds. When the wedge reaches a full circle during recording it
 * calls back into RecordFragment.stopRecord. setRecordState has to be called before the first
 * draw, because the button layer is built only there.
 */
package com.daltavio.callbot.call;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.daltavio.callbot.R;
import com.daltavio.callbot.util.DebugUtil;
import com.daltavio.callbot.util.ScreenUtil;

public class RecordButton extends ViewGroup implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Replaced in init by the ScreenUtil conversion of 200; the view is always this many pixels
     * square.
     */
    private int size = 200;
    private int outsideColor;
    private int recordColor;
    private float buttonBorder;
    private float outsideBorder;
    private Bitmap outsideLayer;

    private RectF animatedCircle;
    private Paint animatedPaint;
    /**
     * Sweep of the progress wedge in degrees, kept after the animator stops so the ring holds its
     * last extent.
     */
    private float drawAngle = 0.0f;

    private Paint blueLinePaint;
    private RectF blueRect;

    private RectF whiteRect;
    private Paint whitePaint;

    private Bitmap buttonLayer;
    private RecordState recordState;

    private ValueAnimator animator;
    public int recordTime;
    /**
     * Set by RecordFragment from the MediaPlayer duration before playback starts, so the ring
     * fills over exactly the clip length.
     */
    public int playTime;

    private RecordFragment fragment;

    public RecordButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // A ViewGroup skips onDraw unless this flag is cleared, so without it nothing would be
        // painted.
        setWillNotDraw(false);

        init();
    }

    public void setFragment(RecordFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Any running animation is cancelled first, so switching state always restarts the ring from
     * zero instead of stacking animations.
     */
    public void setRecordState(RecordState recordState) {
        this.recordState = recordState;
        stopAnimate();
        drawButton();
        if (this.recordState == RecordState.PLAYING || this.recordState == RecordState.RECORDING) {
            startAnimate();
        }
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return size;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the fixed square size.
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    private void init() {
        size = ScreenUtil.dotsToPixels(200);
        outsideBorder = ScreenUtil.dotsToPixels(20);
        outsideColor = 0xFFE6E7E8;
        recordColor = 0xFF6CCFF6;

        buttonBorder = ScreenUtil.dotsToPixels(10);

        blueLinePaint = new Paint();
        blueLinePaint.setColor(0xFF00ADEF);
        // A 6-pixel-wide strip at horizontal centre, from the top edge down through the outer
        // border, marking the start of the wedge, which begins at -90 degrees.
        blueRect = new RectF(size/2 - 3, 0, size/2 + 3, outsideBorder);

        animatedPaint = new Paint();
        animatedPaint.setAntiAlias(true);
        animatedPaint.setColor(recordColor);
        animatedCircle = new RectF(0, 0, size, size);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        // Inset by both borders, so the white disc covers the wedge's centre and leaves it as a
        // ring of width outsideBorder.
        whiteRect = new RectF(outsideBorder + buttonBorder, outsideBorder + buttonBorder, size - outsideBorder - buttonBorder, size - outsideBorder - buttonBorder);

        drawOutside();
    }

    private void drawButton() {
        // With no matching state, such as a null one, the id stays 0.
        int drawableId = 0;
        if (recordState == RecordState.READY) {
            drawableId = R.drawable.record_record;
        } else if (recordState == RecordState.RECORDING) {
            drawableId = R.drawable.record_stop;
        } else if (recordState == RecordState.RECORDED || recordState == RecordState.PAUSED) {
            drawableId = R.drawable.record_play;
        } else if (recordState == RecordState.PLAYING) {
            drawableId = R.drawable.record_pause;
        } else if (recordState == RecordState.PLAYED) {
            drawableId = R.drawable.record_approve;
        }

        Bitmap imageOrig = BitmapFactory.decodeResource(getResources(), drawableId);

        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(image);

        // The stroke is centred on this line, so with outsideBorder 20 and buttonBorder 10 it sits
        // at 25 and spans 20 to 30, meeting the edge of the white disc.
        float circleEdge = outsideBorder + (buttonBorder/2);
        RectF circleRect = new RectF(circleEdge, circleEdge, size - circleEdge, size - circleEdge);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(buttonBorder);
        paint.setColor(getResources().getColor(R.color.primary_color));
        paint.setStyle(Paint.Style.FILL);
        cnv.drawOval(circleRect, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        cnv.drawOval(circleRect, paint);

        // Cut the icon shape out of the button
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
        // DST_OUT erases the layer wherever the icon is opaque, so the white disc drawn beneath
        // shows through in the icon's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // The same offset is used for x and y and is computed from the icon width.
        float offset = (size / 2) - (imageOrig.getWidth() / 2);
        cnv.drawBitmap(imageOrig, offset, offset, paint);

        buttonLayer = image;
        invalidate();
    }

    private void drawOutside() {
        Paint paint = new Paint();
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(image);

        paint.setAntiAlias(true);
        paint.setColor(outsideColor);
        paint.setStyle(Paint.Style.FILL);
        cnv.drawOval(new RectF(0, 0, size, size), paint);

        outsideLayer = image;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(outsideLayer, 0, 0, blueLinePaint);

        if (recordState != RecordState.READY) {
            // useCenter makes a pie wedge rather than an outline; drawn clockwise from the top, it
            // shows only as a ring once the white disc covers its middle.
            canvas.drawArc(animatedCircle, -90, drawAngle, true, animatedPaint);
            canvas.drawRect(blueRect, blueLinePaint);
        }

        canvas.drawOval(whiteRect, whitePaint);

        canvas.drawBitmap(buttonLayer, 0, 0, blueLinePaint);
    }

    private void startAnimate() {
        // The animator is built once and reused; later calls just rewind it to time zero.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 360);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this);
        } else {
            animator.setCurrentPlayTime(0);
        }
        if (recordState == RecordState.RECORDING) {
            // Durations are in milliseconds, so a recordTime of 45000 fills the ring in 45
            // seconds.
            animator.setDuration(recordTime);
        } else {
            animator.setDuration(playTime);
        }
        animator.start();
    }

    private void stopAnimate() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        drawAngle = (float)valueAnimator.getAnimatedValue();
        // The animated value reaches 360 on the final frame, which ends the recording on timeout;
        // playback only stops drawing.
        if (drawAngle >= 360 && recordState == RecordState.RECORDING && fragment != null) {
            DebugUtil.log("stop record called from timeout: " + drawAngle);
            fragment.stopRecord();
        }
        this.invalidate();
    }
}
