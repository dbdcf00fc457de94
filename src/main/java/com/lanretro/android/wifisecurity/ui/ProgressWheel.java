package com.lanretro.android.wifisecurity.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanretro.android.wifisecurity.R;

/**
 * ProgressWheel
 *
 * View showing a spinning progress wheel with optional text in its center
 */
public class ProgressWheel extends View {

    private String mText;

    // Sizes (with defaults)
    private float mWidthPercentage = 1.0f;
    private float mHeightPercentage = 1.0f;
    private int mLayoutWidth = 0;
    private int mLayoutHeight = 0;

    // Rectangles
    private RectF mCircleBounds = new RectF();

    // angle here used as degree, 360 as a full circle
    private int mProgress = 270;
    private int mReverseBarAngle = 0;
    private int mRimWidth = 20;
    private int mBarLength = 60;

    // Colors (with defaults)
    private int mBarColor = 0xAA000000;
    private int mRimColor = 0xAADDDDDD;
    private int mTextColor = 0xFF000000;
    private int mTextSize = 20;

    // Paints
    private Paint mBarPaint = new Paint();
    private Paint mRimPaint = new Paint();
    private Paint mTextPaint = new Paint();

    // Animation
    // The number of degrees the bar moves on each draw
    private int mSpinSpeed = 5;
    // The number of milliseconds to wait in between each draw
    private int mDelayMillis = 0;
    /**
     * Set by spin() and stopSpinning(). While it is true, every onDraw schedules the next frame.
     */
    boolean mIsSpinning = false;
    private String[] mSplitText = {};

    /**
     * The constructor for the ProgressWheel
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context.obtainStyledAttributes(attrs,
                R.styleable.ProgressWheel));
    }

    /**
     * Parse the attributes passed to the view from the XML
     *
     * @param attributes the attributes to parse
     */
    private void parseAttributes(TypedArray attributes) {
        // These indexes are positions in R.styleable.ProgressWheel and must follow its declared
        // order. Missing attributes keep the field defaults. getDimension returns pixels, which
        // are truncated to int.
        mRimWidth = (int) attributes.getDimension(5, mRimWidth);

        mBarColor = attributes.getColor(3, mBarColor);
        mRimColor = attributes.getColor(4, mRimColor);

        mTextColor = attributes.getColor(1, mTextColor);
        mTextSize = (int) attributes.getDimension(2, mTextSize);

        // Recycled last, because the array must not be read after this call.
        attributes.recycle();
    }

    // ----------------------------------
    // Animation
    // ----------------------------------

    /**
     * Advance the bar and schedule a redraw
     */
    private void scheduleRedraw() {
        // Values above 360 wrap around. For example, 355 + 5 gives 360, which is kept, and 360 + 5
        // gives 365, which becomes 5.
        mProgress += mSpinSpeed;
        if (mProgress > 360) {
            mProgress %= 360;
        }
        // With mDelayMillis at 0, the next frame is requested right away.
        postInvalidateDelayed(mDelayMillis);
    }

    // ----------------------------------
    // Initialisation
    // ----------------------------------

    /**
     * Centers the circle in the space left inside the padding.
     */
    private void setupBounds() {
        // Example: a 200×200 layout with 10 px padding and a 20 px rim leaves 180 px available and
        // no spare space. The circle bounds then run from 20 to 180 on both axes, inset by half
        // the rim so the stroke stays inside the view.
        int availableWidth = mLayoutWidth - getPaddingLeft() - getPaddingRight();
        int availableHeight = mLayoutHeight - getPaddingTop() - getPaddingBottom();
        // Width should equal to Height, find the minimum value to setup the circle
        int minValue = Math.min((int) (availableWidth * mWidthPercentage),
                (int) (availableHeight * mHeightPercentage));

        int horizontalSpace = availableWidth - minValue;
        int verticalSpace = availableHeight - minValue;

        // top and left are measured from the near edge, bottom and right from the far edge. Each
        // one holds half of the unused space plus its padding.
        int top = getPaddingTop() + verticalSpace / 2;
        int bottom = verticalSpace / 2 + getPaddingBottom();
        int left = getPaddingLeft() + horizontalSpace / 2;
        int right = horizontalSpace / 2 + getPaddingRight();

        int width = getWidth();
        int height = getHeight();

        mCircleBounds = new RectF(left + mRimWidth / 2.0f,
                top + mRimWidth / 2.0f,
                width - right - mRimWidth / 2.0f,
                height - bottom - mRimWidth / 2.0f);
    }

    /**
     * Set the properties of the paints we're using to
     * draw the progress wheel ring
     */
    private void setupPaints() {
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        // The bar and the rim share the same stroke width, so the bar exactly covers the rim.
        mBarPaint.setStrokeWidth(mRimWidth);

        mRimPaint.setColor(mRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);

        mTextPaint.setColor(mTextColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
    }

    // ----------------------------------
    // Drawing and Measurements
    // ----------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the rim
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        // Draw the spinning bar
        canvas.drawArc(mCircleBounds, mProgress, mBarLength, false, mBarPaint);

        // Draw the text (attempts to center it horizontally and vertically)
        final float textHeight = mTextPaint.descent() - mTextPaint.ascent();
        // Shifts the baseline so that the text's vertical middle sits on the view center.
        final float verticalTextOffset = (textHeight / 2) - mTextPaint.descent();

        // Lines are stacked one text height apart, with the whole block centered vertically.
        float lineY = this.getHeight() / 2 + verticalTextOffset
                - (mSplitText.length - 1) * textHeight / 2;
        for (final String line : mSplitText) {
            // Half the line width, so the center of the line lands on the view center.
            final float horizontalTextOffset = mTextPaint.measureText(line) / 2;
            canvas.drawText(line, this.getWidth() / 2 - horizontalTextOffset,
                    lineY, mTextPaint);
            lineY += textHeight;
        }

        // Each draw schedules the next one, so spinning continues until stopSpinning clears the
        // flag.
        if (mIsSpinning) {
            scheduleRedraw();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // keep the view square, using the smaller side
        final int min = Math.min(widthSize, heightSize);
        // Both sides are forced to the smaller size. For example, an offer of 300×200 gives
        // 200×200.
        super.onMeasure(MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY));
    }

    /**
     * Use onSizeChanged instead of onAttachedToWindow to get the dimensions of the view,
     * because this method is called after measuring the dimensions of MATCH_PARENT & WRAP_CONTENT.
     * Use this dimensions to setup the bounds and paints.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mLayoutWidth = w;
        mLayoutHeight = h;
        // The bounds depend on the new size, so both bounds and paints are rebuilt before the
        // redraw.
        setupBounds();
        setupPaints();
        invalidate();
    }

    /**
     * Set the length of the bar, in degrees.
     */
    public void setBarAngle(int barAngle) {
        // Sweep of the bar arc in degrees. The default is 60.
        this.mBarLength = barAngle;
        postInvalidate();
    }

    /**
     * Set the start angle of the bar, in degrees.
     * @param progress range from 0 to 360
     */
    public void setProgress(int progress) {
        this.mProgress = progress;
        postInvalidate();
    }

    /**
     * Set the text in the progress bar
     *
     * @param text the text to show ('\n' constitutes a new line)
     */
    public void setText(String text) {
        mText = text;
        // text must not be null. String.split drops trailing empty strings, so "a\n" yields a
        // single line.
        mSplitText = this.mText.split("\n");
    }

    /**
     * start the spinning animation
     */
    public void spin() {
        mIsSpinning = true;
        // postInvalidate works from any thread. The redraw starts the animation loop in onDraw.
        postInvalidate();
    }

    /**
     * stop the spinning animation
     */
    public void stopSpinning() {
        mIsSpinning = false;
        postInvalidate();
    }
}
