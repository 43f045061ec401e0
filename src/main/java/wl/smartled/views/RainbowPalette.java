/*
 * Draws a fixed-size square color picker and reports the color the user touches. In rainbow mode
 * it paints a soft-edged center disc, a sweep-gradient ring and a thumb with a fading trail. The
 * solid, temperature and brightness modes instead paint a scaled bitmap wheel with an indicator.
 * Each touch updates indicatorPoint, currentColor and currentDegree, calls the listener and
 * redraws, and onDraw turns that shared state into pixels. The constructor must run init before
 * any drawing, and setMode must run before a non-rainbow mode is drawn, because only setMode loads
 * wheelBitmap.
 */
package wl.smartled.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import wl.smartled.chuangya.R;
import wl.smartled.control.BitmapUtil;

public class RainbowPalette extends View {


    private Context context;


    /**
     * These mode values select the onDraw branch and the touch-to-color rule; mode starts as
     * MODE_RAINBOW.
     */
    public static int MODE_RAINBOW = 0;
    public static int MODE_SOLID = 1;
    public static int MODE_TEMPERATURE = 2;
    public static int MODE_BRIGHTNESS = 3;
    /**
     * The field is static, so every instance shares it; initPaints and each touch set it to true,
     * and drawRainbow draws the thumb and trail only while it is true.
     */
    public static boolean gradientReady;

    private int centerColor;
    private int currentColor;
    private float ringStrokeWidth;
    private float ringRadius;
    private float innerRadius;
    private float wheelSize;
    private float arcRadius;
    private int paletteResId;
    private Paint ringPaint;
    private Paint thumbPaint;
    private Paint centerPaint;
    private float thumbRadius;
    /**
     * This is the bitmap for non-rainbow modes, wheelSize pixels square, and it is read both for
     * drawing and for picking colors by pixel.
     */
    private Bitmap wheelBitmap;
    private double currentDegree;

    private Paint arcPaint;
    private Paint indicatorPaint;
    private OnColorChangeListener changeListener;
    private int mode = MODE_RAINBOW;
    /**
     * Kept relative to the view center in pixels, so (0,0) is the middle of the palette.
     */
    private Point indicatorPoint;
    private Point center;

    /**
     * Both sizes are set once from the screen and never change, so the view ignores the layout's
     * size.
     */
    private int heightSize;
    private int widthSize;


    private float dpToPx(float dp) {
        if (context != null) {
            // The 0.5 is added but the result is not truncated. For example, 8 dp at density 2
            // gives 16.5 px. Without a context this returns 0.
            return dp * context.getResources().getDisplayMetrics().density + 0.5F;
        } else {
            return 0;
        }
    }


    /**
     * The sweep-gradient stops for the ring, also used by colorAt; the first and last entries are
     * equal, so the ring has no seam at angle 0.
     */
    private final int colors[] = {
            0xFF00FF00,
            0xFF00FFFF,
            0xFF0000FF,
            0xFFFF00FF,
            0xFFFF0000,
            0xFFFFFF00,
            0xFF00FF00
    };

    public RainbowPalette(Context context) {
        this(context, null);
    }

    public RainbowPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public RainbowPalette(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    /**
     * Sizes the view as a square three quarters of the smaller screen side.
     */
    private void initDisplaySize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // For example, a 1080x1920 screen gives 0.75*1080 = 810, so the view is 810x810.
        heightSize = (int) (dm.heightPixels > dm.widthPixels ? dm.widthPixels * 0.75F : dm.heightPixels * 0.75F);
        widthSize = heightSize;
    }

    /**
     * Draw the inner wheel for Solid or Temperature or Brightness
     */
    private void drawPalette(Canvas canvas){
        //Draw the wheel bitmap
        canvas.translate(center.x - wheelSize/2,center.y - wheelSize/2);
        ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(wheelBitmap,0,0,null);

        // Moves the origin to the wheel center, so the thumb circle and the indicator use the same
        // center-relative coordinates as indicatorPoint.
        canvas.translate(wheelSize/2,wheelSize/2);
        //Draw thumb
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(dpToPx(8));
        thumbPaint.setColor(currentColor);
        // In the 810 example this ring has radius 405*0.92 = 372.6, just outside the wheel's
        // radius of 364.5.
        canvas.drawCircle(0,0,widthSize/2f*0.92f,thumbPaint);

        //Draw indicator,if out of the wheel,change to the edge of the wheel.
        if(isInside(indicatorPoint.x,indicatorPoint.y,wheelSize/2,0)){
            canvas.drawCircle(indicatorPoint.x,indicatorPoint.y,thumbRadius,indicatorPaint);
        }else{
            // Points outside the wheel, and the exact center too, are pulled onto the rim along
            // their angle; at (0,0) atan2 gives 0, so the indicator sits at (wheelSize/2, 0).
            double degree = Math.atan2(indicatorPoint.y,indicatorPoint.x);
            float dts = wheelSize/2;
            canvas.drawCircle((float)(dts*Math.cos(degree)),(float)(dts*Math.sin(degree)),thumbRadius,indicatorPaint);
        }
    }

    /**
     * The order matters: sizes come from the display size, initPaints needs ringStrokeWidth from
     * readSizeAttrs, and initIndicator reads ringPaint's stroke width.
     */
    private void init(AttributeSet attrs) {

        //Init the size for the view.
        initDisplaySize();

        //Read color attrs
        readColorAttrs(attrs);

        //Read size attrs
        readSizeAttrs(attrs);

        //Init paints
        initPaints();

        //Init indicator
        initIndicator();
    }

    /**
     * Judge if point(a,b) is inside the radius c and not at the origin.
     */
    private boolean isInside(float a,float b, float c, float r)
    {  return (a*a+b*b<c*c&&a*a+b*b>0);}

    /**
     * A single SweepGradient centered at (0,0) serves the ring and the arc; it lines up with the
     * view center because drawRainbow first translates the canvas there.
     */
    private void initPaints() {
        SweepGradient sg = new SweepGradient(0, 0, colors, null);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setAntiAlias(true);       // 设置画笔为抗锯齿
        arcPaint.setDither(true);         // 设置画笔为抖动
        arcPaint.setShader(sg);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(dpToPx(2));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setShader(sg);
        ringPaint.setStrokeWidth(ringStrokeWidth);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(centerColor);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(currentColor);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStrokeWidth(dpToPx(3));
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setColor(Color.GRAY);
        indicatorPaint.setAntiAlias(true);

        gradientReady = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fixed sizes are handed to super as if they were measure specs and then forced, so
        // the view always measures widthSize by heightSize.
        super.onMeasure(widthSize, heightSize);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore undo the translations made by the draw helpers.
        canvas.save();

        if (mode == MODE_RAINBOW) {
            drawRainbow(canvas);
        }else if(mode == RainbowPalette.MODE_SOLID||mode==RainbowPalette.MODE_TEMPERATURE||mode==RainbowPalette.MODE_BRIGHTNESS){
            drawPalette(canvas);
        }
        canvas.restore();
        Log.e("Position", "indictorPosition: X:" + indicatorPoint.x + "Y:" + indicatorPoint.y);
    }

    private void drawRainbow(Canvas canvas) {
        canvas.translate(center.x, center.y);
        //Draw Inner
        centerPaint.setColor(centerColor);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAlpha(255);
        centerPaint.setStrokeWidth(dpToPx(1));
        // The solid disc covers two thirds of innerRadius, and the 160 rings after it fill the
        // last third with fading alpha to soften the edge.
        canvas.drawCircle(0, 0, innerRadius / 3 * 2, centerPaint);
        centerPaint.setStyle(Paint.Style.STROKE);
        for (int index = 0; index < 160; index++) {
            centerPaint.setStrokeWidth(((innerRadius / 3) / 160));
            // Alpha falls from 255 at index 0 to 255-253 = 2 at index 159.
            centerPaint.setAlpha(255 - (int) (1.59375f * index));
            canvas.drawCircle(0, 0, innerRadius / 3 * 2 + (innerRadius / 3) / 160 * index + (innerRadius / 3) / 160 / 2, centerPaint);
        }

        //Draw Ring
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroked at ringStrokeWidth, so in the 810 example the band runs from radius 283.5-81 =
        // 202.5 to 364.5.
        canvas.drawCircle(0, 0, ringRadius, ringPaint);

        if (gradientReady) {
            //draw thumb and arc according to the degree
            double degree = Math.atan2(indicatorPoint.y, indicatorPoint.x);
            thumbPaint.setColor(currentColor);
            thumbPaint.setStyle(Paint.Style.FILL);
            thumbPaint.setStrokeWidth(dpToPx(1));
            // Only the angle of indicatorPoint matters here, and the thumb always sits on the
            // circle of radius arcRadius.
            canvas.drawCircle((float) (arcRadius * Math.cos(degree)), (float) (arcRadius * Math.sin(degree)), thumbRadius, thumbPaint);

            float d = (float) (degree * 180 / Math.PI);
            arcPaint.setAlpha(255);
            // Draws 160 one-degree arcs, each one degree further back from the thumb, so the
            // fading tail spans 160 degrees; its alpha goes 255, then 238 down to 238-236 = 2.
            for (int i = 0; i < 160; i++) {
                canvas.drawArc(new RectF(-arcRadius, -arcRadius, arcRadius, arcRadius), d, -1, false, arcPaint);
                arcPaint.setAlpha(238 - (int) (i * 1.4875f));
                d -= 1;
            }
        }
    }

    /**
     * Every touch action, down, move or up, recomputes the color and calls the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 事件相对原点的x,y坐标
        float x = event.getX() - widthSize / 2;
        // x and y are measured from the view center; widthSize/2 is integer division, matching
        // center.
        float y = event.getY() - heightSize / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // While the finger is down or moving the parent is told not to intercept, so a
                // scrolling parent does not take the drag; on release that request is withdrawn.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        centerColor = colorAtTouch(event, x, y);
        currentColor = centerColor;
        indicatorPoint.set((int) x, (int) y);

        // atan2 gives a value in (-π, π] with y pointing down; it is shifted into [0, 2π), so a
        // touch straight above the center, (0,-100), gives 3π/2.
        currentDegree = Math.atan2(y, x);
        if (currentDegree < 0) {
            currentDegree += 2 * Math.PI;
        }

        if (changeListener != null) {
            changeListener.onColorChanged(currentColor, indicatorPoint, currentDegree);
        }

        gradientReady = true;
        invalidate();
        return true;
    }

    /**
     * In rainbow mode the color depends only on the touch angle; the other modes sample the wheel
     * bitmap.
     */
    private int colorAtTouch(MotionEvent event, float x, float y) {
        int color;
        if (mode == MODE_RAINBOW) {
            // The angle is turned into a fraction of a turn in [0,1), measured in the same
            // direction as the SweepGradient, so the picked color matches the drawn ring.
            float angle = (float) Math.atan2(y, x);
            angle /= 2 * Math.PI;
            if (angle < 0) {
                angle += 1.0f;
            }
            color = colorAt(colors, angle);
        } else {
            //Constraint the touch event inside the wheel, out of the wheel convert to the edge of the wheel.
            if(isInside(x,y,wheelSize/2,0)){
                // The inside test uses center-relative x and y, but the pixel is read in bitmap
                // coordinates, found by subtracting the wheel's top-left corner from the raw event
                // position.
                x = event.getX() - (center.x - wheelSize/2);
                y = event.getY() - (center.y - wheelSize/2);
            }else{
                double angle = Math.atan2(y,x);
                // Outside touches are projected 6 px inside the rim and then shifted by
                // wheelSize/2 into bitmap coordinates, so the sample falls within the image.
                float dts = wheelSize/2-6;
                x = (float)(dts*Math.cos(angle)+wheelSize/2);
                y = (float)(dts*Math.sin(angle)+wheelSize/2);
            }
            color = getPixelColor( x, y, wheelBitmap);
        }
        return color;
    }

    /**
     * Linear blend between neighbouring stops; pos < 1 keeps i at most length-2, so colors[i + 1]
     * stays in range.
     */
    private int colorAt(int[] colors, float pos) {
        if (pos <= 0) {
            return colors[0];
        }
        if (pos >= 1) {
            return colors[colors.length - 1];
        }

        // For example, pos 0.25 with 7 stops gives p = 1.5, so i = 1 and the color is halfway
        // between colors[1] and colors[2].
        float p = pos * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];

        int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerp(Color.red(c0), Color.red(c1), p);
        int g = lerp(Color.green(c0), Color.green(c1), p);
        int b = lerp(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Rounds the step, so lerp(0, 255, 0.5f) = 0 + round(127.5) = 128.
     */
    private int lerp(int a, int b, float position) {
        return a + Math.round(position * (b - a));
    }

    /**
     * Both colors are read by index from the rainbow_palette styleable, and the TypedArray is
     * recycled even if reading fails.
     */
    private void readColorAttrs(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.rainbow_palette);

        try {
            centerColor = a.getColor(0, 0xFF00FF00);
            currentColor = a.getColor(4, 0xFF00FF00);
        } finally {
            a.recycle();
        }
    }

    private void initIndicator() {
        center = new Point();
        center.set(widthSize / 2, heightSize / 2);

        indicatorPoint = new Point();
        // The indicator starts at angle 0, at the outer edge of the ring: 283.5 + 162/2 = 364.5,
        // truncated to 364 in the 810 example.
        indicatorPoint.set((int) (ringRadius + ringPaint.getStrokeWidth() / 2), 0);
    }

    private void readSizeAttrs(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.rainbow_palette);
        try {
            // All radii scale from half the width; with widthSize 810, half is 405, giving stroke
            // 162, ringRadius 283.5, innerRadius 121.5, wheelSize 729, arcRadius 388.8 and
            // thumbRadius about 17.
            ringStrokeWidth = (widthSize / 2) * 0.4f;
            ringRadius = (widthSize / 2) * 0.5f + ringStrokeWidth * 0.5f;
            innerRadius = (widthSize / 2) * 0.3f;
            wheelSize = widthSize * 0.9f;
            arcRadius = (widthSize / 2) * 0.96f;
            paletteResId = a.getResourceId(3, 0);
            thumbRadius = (float) (innerRadius * 0.14);
        } finally {
            a.recycle();
        }
    }

    /**
     * Coordinates are truncated, then clamped into the bitmap, so (-3, 800) on a 729-pixel bitmap
     * reads (0, 728); the bitmap must not be null.
     */
    public int getPixelColor(float x, float y, Bitmap bitmap) {
        int xx = (int) x;
        int yy = (int) y;

        if (xx <= 0) {
            xx = 0;
        }
        if (yy <= 0) {
            yy = 0;
        }
        if (xx >= bitmap.getWidth()) {
            xx = bitmap.getWidth() - 1;
        }
        if (yy >= bitmap.getHeight()) {
            yy = bitmap.getHeight() - 1;
        }

        return bitmap.getPixel(xx, yy);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public double getCurrentDegree() {
        return currentDegree;
    }

    /**
     * Called on every touch event with the new color, the center-relative point and the angle in
     * [0, 2π).
     */
    public interface OnColorChangeListener {
        public void onColorChanged(int color, Point indicatorPoint, double currentDegree);
    }

    public void setOnChangeListener(OnColorChangeListener listener) {
        changeListener = listener;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Each non-rainbow call decodes its drawable again and scales it to a wheelSize square; every
     * mode resets the angle, the current color and the indicator position, then redraws.
     */
    public void setMode(int mode) {
        this.mode = mode;
        int bgColor;

        if(mode == MODE_RAINBOW){
            currentDegree =0f;
            bgColor = 0xFF00FF00;
            centerColor = 0xFF00FF00;
        }else if(mode == MODE_SOLID){
            //Solid Mode
            wheelBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_big_solorwheel);
            wheelBitmap = BitmapUtil.zoomBitmap(wheelBitmap,(int)wheelSize,(int)wheelSize);
            currentDegree = 0;
            bgColor = 0xFFFF0907;
        }else if(mode == MODE_TEMPERATURE){
            wheelBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.temprature_l);
            wheelBitmap = BitmapUtil.zoomBitmap(wheelBitmap,(int)wheelSize,(int)wheelSize);
            currentDegree = 0;
            bgColor = 0xFFFEFEFA;
        }else{
            // Any mode value besides the first three lands here, but onDraw draws nothing for
            // values above MODE_BRIGHTNESS.
            wheelBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.black_l);
            wheelBitmap = BitmapUtil.zoomBitmap(wheelBitmap,(int)wheelSize,(int)wheelSize);
            currentDegree = 0;
            bgColor = 0xFFFFFFFF;
        }

        currentColor = bgColor;
        // Same start point as initIndicator; in the palette modes 364 is just inside the wheel
        // radius of 364.5, so the indicator shows at the right rim.
        indicatorPoint.set((int) (ringRadius + ringPaint.getStrokeWidth()/2), 0);

        invalidate();
    }
}
