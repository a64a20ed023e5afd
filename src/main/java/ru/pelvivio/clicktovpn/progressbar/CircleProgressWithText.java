/*
 * Custom view that draws a ring progress indicator with a label in its centre. The constructor
 * reads styled XML attributes into fields. Each onDraw then draws the label, followed by two arcs:
 * the finished share of the ring starting at the top, and the unfinished remainder. Paints are
 * built lazily on first use, and the text paint is resized on every draw, either to a fixed size
 * or scaled to fit the width inside the ring. The progress and text setters request a redraw only
 * when the value actually changes.
 */
package ru.pelvivio.clicktovpn.progressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ru.pelvivio.clicktovpn.R;

public class CircleProgressWithText extends View {
//--------------------ATTRIBUTES-------------------------------------------//
    //attributes
    private String text;
    private int textColor;
    private float textSize;
    private float textOffset;
    private int unfinishedColor;
    private int finishedColor;
    private int progressMax;
    private int progress;
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;
    // the color of the inner circle
    private int innerCircleColor;
    //The size of the text in infinity state
    private float infinitySize;
    //Default size of text in pixels
    private float defaultTextSize;
    //Default size (width) of the circle's contour in pixels
    private float defaultStrokeWidth;
    private boolean autoTextSize = false;
    /**
     * Extra pixels taken off the width available for auto-sized text.
     */
    private float textPadding;
    /**
     * Largest change in text width, measured at the reference size, that still keeps the previous
     * auto text size.
     */
    private float textSizeTolerance;
//-----------------PAINTS-------------------------------------------//
    private Paint finishedPaint;
    private Paint innerCirclePaint;
    private Paint unFinishedPaint;
    private Paint textPaint;
//-----------------RECTS-------------------------------------------//
    private RectF finishedRect = new RectF();
    private RectF unfinishedRect = new RectF();
//-----------------TEXT BOUNDS-------------------------------------//
    final float referenceTextSize = 48; //the text size for computing paints
    /**
     * Reused across draws; after each adjustTextSize call it holds the text bounds measured at the
     * reference size, which the next call compares against.
     */
    private Rect textBounds = new Rect();
//-----------------CONSTANTS-------------------------------------------//
    private int defaultTextColor = Color.rgb(66,145,241);
    private final int defaultFinishedColor = Color.rgb(66,145,241);
    private final int defaultUnfinishedColor = Color.rgb(204,204,204);
    private final int defaultProgress = 0;
    private final int defaultMax = 100;
//-----------------FLASH VARIABLES-------------------------------------------//
    private float attrTextSize;
//------------ADDITIONAL VARIABLES---------------------------------//
    //the text is drawn while this flag is set
    private boolean textDirty = true;
    //the progress arcs are drawn while this flag is set
    private boolean progressDirty = true;


    public CircleProgressWithText(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CircleProgressWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default text size and stroke width must be computed before readAttributes, which
        // uses them as fallbacks for missing attributes.
        defaultTextSize = Utils.sp2px(getResources(), 18);
        defaultStrokeWidth = Utils.dp2px(getResources(), 10);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressWithText, defStyleAttr, 0);

        readAttributes(attributes);

        // The typed array goes back to the system pool here and must not be read afterwards.
        attributes.recycle();
    }

    /**
     * Every arc paint is an anti-aliased outline, so drawArc strokes the ring's edge instead of
     * filling a wedge.
     */
    private Paint createPaint(int color, float strokeWidth) {
        Paint localPaint = new Paint();
        localPaint.setColor(color);

        localPaint.setStyle(Paint.Style.STROKE);
        localPaint.setAntiAlias(true);
        localPaint.setStrokeWidth(strokeWidth);

        return localPaint;

    }

    private void drawText(Canvas canvas){
        // A view without text draws none.
        if (textDirty && getText() != null){
                   Paint txtPaint = getTextPaint();

                   // Ascent is negative, so for ascent -40 and descent 10 this is -30; with height
                   // 200 the baseline lands at (200+30)/2 = 115, plus textOffset, which centres
                   // the glyph box vertically.
                   float verticalTextOffset = txtPaint.descent() + txtPaint.ascent();
                   // Half the width left over beside the measured text, which centres the label
                   // horizontally.
                   float horizontalTextOffset = (getWidth() - txtPaint.measureText(getText()))/2;
                   canvas.drawText(getText(), horizontalTextOffset, (getHeight() - verticalTextOffset)/2 + textOffset, textPaint);

        }
    }

    /**
     * Scales the paint so the text spans the given width. currentWidth is the reference-size width
     * stored by the previous call, zero on the first. If the new reference measurement is within
     * textSizeTolerance of it, the paint's earlier size is restored; otherwise the size becomes 48
     * times width over the reference width, so for width 244 and text measuring 122 pixels at 48
     * the size becomes 96.
     */
    private void adjustTextSize(Paint paint, float width, String text){
        int currentWidth = textBounds.width();//получаем ширину в пикселях и записываем в currentWidth
        float currentSize = paint.getTextSize();
        paint.setTextSize(referenceTextSize);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int referenceWidth = textBounds.width();
        if (Math.abs(referenceWidth - currentWidth) <= textSizeTolerance){
            paint.setTextSize(currentSize);
        }else{
            // By this point textBounds holds the new reference measurement, so width and diffWidth
            // log that width and its gap to the previous one.
            Log.i("====circleProgress====", "currentWidth:" + currentWidth);
            Log.i("====circleProgress====", "width:" + textBounds.width());
            Log.i("====circleProgress====", "diffWidth:" + Math.abs(textBounds.width() - currentWidth));
            paint.setTextSize(referenceTextSize * width / referenceWidth);
        }
    }

    private void fitTextToCircle(Paint txtPaint, String text){
        float strokeWidth = Math.max(unfinishedStrokeWidth, finishedStrokeWidth);
        // The thicker stroke is taken off both sides, but textPadding only once; for width 300,
        // strokes 10 and 20 and padding 16 the text gets 300 - 40 - 16 = 244 pixels.
        float availableWidth = getWidth() - 2*strokeWidth - textPadding ;
        adjustTextSize(txtPaint, availableWidth, text);
    }

    private void drawProgressArcs(Canvas canvas){
        if (progressDirty){
            float strokeWidth = Math.max(finishedStrokeWidth, unfinishedStrokeWidth);
            // Inset by the thicker stroke on every side; a stroke is centred on its path, so this
            // leaves half that stroke as margin and keeps both arcs inside the view.
            finishedRect.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight()-strokeWidth);
            unfinishedRect.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight()-strokeWidth);
            // The float cast avoids integer division, which would give 0 for any progress below
            // the max; progress 25 of 100 gives 90 degrees.
            float finishedDegrees = ((float)progress/getProgressMax())*360;

            // Angles run clockwise from the 3 o'clock position, so 270 is the top; with 90 degrees
            // finished, the finished arc ends at 3 o'clock and the unfinished one covers the
            // remaining 270 degrees from there.
            canvas.drawArc(finishedRect, 270, finishedDegrees, false, getFinishedPaint());
            canvas.drawArc(unfinishedRect, 270 + finishedDegrees, 360 - finishedDegrees, false, getUnFinishedPaint());
        }
    }

    /**
     * Created once from the colour and stroke width held at first use; later changes to those
     * fields do not reach the cached paint.
     */
    private Paint getFinishedPaint(){
        if (finishedPaint == null){
            finishedPaint = createPaint(finishedColor, finishedStrokeWidth);
        }
        return finishedPaint;
    }

    private Paint getInnerCirclePaint(){
        if (innerCirclePaint == null){
            innerCirclePaint = new Paint();
            innerCirclePaint.setAntiAlias(true);
        }
        innerCirclePaint.setColor(innerCircleColor);
        return innerCirclePaint;
    }

    /**
     * Colour is reapplied on each call, and size is either fitted to the ring's inner width or
     * taken from getTextSize. When the label is exactly the infinity sign and an infinity size was
     * set, that size overrides both.
     */
    private Paint getTextPaint(){
        if (textPaint == null){
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }
        textPaint.setColor(textColor);
        if(autoTextSize){
            fitTextToCircle(textPaint, getText());
        }else{
            textPaint.setTextSize(getTextSize());
        }

        if (("∞").equals(getText()) && infinitySize!=0) textPaint.setTextSize(infinitySize);
        return  textPaint;

    }

    private Paint getUnFinishedPaint(){
        if (unFinishedPaint == null){
            unFinishedPaint = createPaint(unfinishedColor, unfinishedStrokeWidth);
        }

        return unFinishedPaint;
    }




    //--------------------------------------------------------------------//
    protected void readAttributes(TypedArray attributes){
        text = attributes.getString(R.styleable.CircleProgressWithText_cpt_text);
        // getDimension returns pixels, already converted from the units written in XML.
        attrTextSize = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_text_size, defaultTextSize);
        textSize = attrTextSize;
        // 0 means no separate size for the infinity label, and getTextPaint then skips the
        // override.
        infinitySize=attributes.getDimension(R.styleable.CircleProgressWithText_cpt_infinity_size, 0f);
        textColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_text_color, defaultTextColor);
        textOffset = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_text_offset, 0f);
        autoTextSize = attributes.getBoolean(R.styleable.CircleProgressWithText_cpt_auto_text_size, false);

        textPadding = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_text_padding, 0f);
        textSizeTolerance = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_text_size_tolerance, 0f);

        finishedStrokeWidth = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_finished_stroke_width, defaultStrokeWidth);
        unfinishedStrokeWidth = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_unfinished_stroke_width, defaultStrokeWidth);
        finishedColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_finished_color, defaultFinishedColor);
        unfinishedColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_unfinished_color, defaultUnfinishedColor);
        // The maximum is set before progress so the initial progress is clamped against it. A
        // missing maximum is 100; a non-positive one is ignored.
        setProgressMax(attributes.getInt(R.styleable.CircleProgressWithText_cpt_max, defaultMax));
        setProgress(attributes.getInt(R.styleable.CircleProgressWithText_cpt_progress, defaultProgress));
        // Without the attribute the colour is 0, which is fully transparent.
        innerCircleColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_inner_background_color, 0);
    }

    public int getProgressMax() {
        return progressMax;
    }

    public String getText(){
        return text;
    }

    /**
     * readAttributes sets attrTextSize and textSize to the same value, so both branches yield the
     * attribute's size or the default.
     */
    public float getTextSize(){
        if (attrTextSize != defaultTextSize){
            return attrTextSize;
        } else return textSize;

    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The label is drawn first, so the arcs paint over any part of it that reaches the ring.
        drawText(canvas);
        drawProgressArcs(canvas);

    }

    /**
     * Values at or above the max are clamped to it, so 150 becomes 100 with max 100; values below
     * it, negatives included, are stored as given. An unchanged value triggers no redraw.
     */
    public void setProgress(int progress){
        if (progress != this.progress){
            if (progress >= getProgressMax()){
                this.progress = getProgressMax();
            }else {
                this.progress = progress;
            }

            progressDirty = true;
            // invalidate only schedules a later onDraw and must be called on the UI thread.
            invalidate();
        }
    }

    public void setProgressMax(int max){
        if(max > 0){
            this.progressMax = max;
            progressDirty = true;
            invalidate();
        }
    }

    /**
     * Null and an equal string are both ignored, so setText cannot clear the label, and repeated
     * calls do not redraw.
     */
    public void setText(String text){
        if (text != null && !text.equals(this.text)){
            this.text = text;
            textDirty = true;
            invalidate();
        }
    }




}
