package wl.smartled.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal wave across the middle of the view. Its height follows the last volume (0..100:
 * flat at 0, the full view height at 100) and it shifts a little with every new volume.
 */
public class VoiceLineView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private int volume;
    private float phase;

    public VoiceLineView(Context context) {
        super(context);
        init();
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
        phase += 0.6f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        float amplitude = (getHeight() / 2f - paint.getStrokeWidth()) * volume / 100;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 0; x <= width; x += 4) {
            // Three waves across the view, tapered to nothing at both ends.
            double angle = 2 * Math.PI * 3 * x / width + phase;
            double taper = Math.sin(Math.PI * x / width);
            path.lineTo(x, middle + (float) (amplitude * taper * Math.sin(angle)));
        }
        canvas.drawPath(path, paint);
    }
}
