/*
 * Shows an about screen whose main image spins when tapped and whose back arrow closes the screen.
 * Both image views share one click handler that tells them apart by view id. The rotation is built
 * once in onCreate and reused for every tap.
 */
package wl.smartled.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import wl.smartled.chuangya.R;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    private Animation rotateAnimation;

    private ImageView backButton;
    private ImageView aboutImageView;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_iv_about_main) {
            v.startAnimation(rotateAnimation);
        } else if (v.getId() == R.id.id_iv_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        aboutImageView = (ImageView) findViewById(R.id.id_iv_about_main);
        aboutImageView.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.id_iv_back);
        backButton.setOnClickListener(this);

        // The pivot sits at half the view's own width and height, so the image turns one full
        // circle about its centre in 1000 ms and ends with a bounce.
        rotateAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setInterpolator(new BounceInterpolator());
    }

    @Override
    protected void onDestroy() {
        // Stops any rotation still running before the activity is torn down.
        rotateAnimation.cancel();
        super.onDestroy();
    }
}
