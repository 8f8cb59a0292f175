/*
 * Screen for tuning the shake threshold kept in the prefs' accelerometerMagnitude. The seek bar
 * writes the threshold as it moves, and onSensorChanged reads it on each reading. A large enough
 * change in acceleration replays a short scroll of the preview text, so the effect shows at once.
 * Prefs are saved when the screen pauses.
 */
package com.zenrolia.songbook;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AccelerometerSensitivityActivity extends AppCompatActivity implements SensorEventListener, SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private float lastAccelerometerValue = 0f;
    private long lastAccelerometerScrollTime =0;
    private TextView preview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accelerometersensitivity);
        SensorManager sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        seekBar = (SeekBar)findViewById(R.id.seekSensitivity);
        // seekBar must be assigned before mag2seek, which reads its max. The listener is attached
        // after setProgress, so the initial position does not write the pref back.
        seekBar.setProgress(mag2seek(Main.getPrefs(this).accelerometerMagnitude));
        seekBar.setOnSeekBarChangeListener(this);

        preview = findViewById(R.id.previewText);

        animateScroll();

    }

    /**
     * Inverse linear map: magnitude 0.02 gives max and 0.52 gives 0; with max 100, 0.27 gives 50.
     * A higher position therefore means a lower threshold and a more sensitive trigger.
     */
    int mag2seek(float mag)
    {
        return (int) ((seekBar.getMax()-seekBar.getMax()*(mag-0.02)/0.5));
    }

    float seek2mag(int seek)
    {
        // Reverse of mag2seek: with max 100, position 50 gives 50/100*0.5+0.02 = 0.27.
        return (seekBar.getMax()-seek)/(float)seekBar.getMax() * 0.5f + 0.02f;
    }

    @Override
    protected void onPause() {
        Main.getPrefs(this).save(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        super.onDestroy();
    }

    // Accelerometer
    public void onSensorChanged(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        float kMinMotionChange=Main.getPrefs(this).accelerometerMagnitude;

        // squared magnitude in units of standard gravity
        float magnitudeSquared=(ax*ax+ay*ay+az*az)/96.17039f;

        // Zero means no earlier reading, so the first event only records its value.
        if (lastAccelerometerValue!=0) {
            // Compares the change in squared magnitude with the squared threshold, e.g. 0.27 gives
            // 0.0729, and allows at most one scroll per 500 ms.
            if (Math.abs(lastAccelerometerValue - magnitudeSquared) >= kMinMotionChange*kMinMotionChange && lastAccelerometerScrollTime < System.currentTimeMillis() - 500) {
                animateScroll();
                lastAccelerometerScrollTime = System.currentTimeMillis();
            }
        }
        lastAccelerometerValue=magnitudeSquared;
    }

    private void animateScroll() {
        // Moves the preview 50 pixels up over one second; without fillAfter it snaps back when
        // done.
        TranslateAnimation anim = new TranslateAnimation(0,0,0,-50);
        anim.setDuration(1000); 
        anim.setInterpolator(new LinearInterpolator());
        preview.startAnimation(anim);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Main.getPrefs(this).accelerometerMagnitude=seek2mag(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


}
