/*
 * Lets the user tune shake sensitivity against live accelerometer data and save it as an int under
 * `SHAKE_PREF`/`SHAKE_PREF_INT`. Each sensor event computes the acceleration magnitude and its
 * change from the previous reading. That change is shown on a progress bar scaled to the threshold
 * and appended to a scrolling graph. A change at or above the threshold, counted at most once per
 * 200 ms, goes to `limitCounter()`, which raises a count and restarts a one-second countdown on
 * `mHandler`. Five counts before the countdown runs out show a toast and reset the count, while a
 * run-out countdown resets it silently. The sensor listener is registered only between `onResume`
 * and `onPause`.
 */
package app.iggy.panicbutton2FreeVersion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class ShakeActivity extends AppCompatActivity {

    public static final String SHAKE_PREF = "SHAKE_PREF";
    public static final String SHAKE_PREF_INT = "SHAKE_PREF_INT";

    private static final String TAG = "ShakeActivity";

    TextView txt_acceleration, txt_counter, txt_prevAccel;
    ProgressBar prog_shakeMeter;
    Handler mHandler = new Handler();

    private Button btn_save;

    // seconds left before the shake counter is reset
    private int countdown = 6;

    // counter for how many times limit went over duration of time
    private int limitCounter = 0;

    /**
     * X coordinate for the next graph point; it is incremented before each plot, so the first
     * point lands at x = 6.
     */
    private int pointsPlotted = 5;
    private int graphIntervalCounter = 0;
    /**
     * Threshold for the change in acceleration magnitude between two readings; it is replaced by
     * the stored value in `onCreate`.
     */
    private double limit = 12;

    /**
     * Time of the last counted shake. It starts at 0, so the first qualifying reading always
     * passes the 200 ms gap check.
     */
    long lastUpdate;
    private SeekBar seekBar;

    /**
     * Starts at 0, so the first event's change equals the whole magnitude, about 9.8 at rest,
     * which stays below the default threshold of 12.
     */
    private double accelerationPreviousValue;
    private double accelerationCurrentValue;

    private Viewport viewport;

    //  Graph
    LineGraphSeries<DataPoint> series = new LineGraphSeries<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reads the stored int (default 12) and widens it to a double.
        limit = getIntFromPref(this, SHAKE_PREF, SHAKE_PREF_INT);

        init();

        txt_acceleration.setText(getString(R.string.sensitivity) + limit);
        txt_prevAccel.setVisibility(View.INVISIBLE);

        GraphView graph = findViewById(R.id.graph);
        graph.getGridLabelRenderer().setGridColor(Color.WHITE);
        graph.getGridLabelRenderer().setHighlightZeroLines(false);
        graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
        graph.getGridLabelRenderer().reloadStyles();

        viewport = graph.getViewport();
        viewport.setScrollable(true);
        viewport.setXAxisBoundsManual(true);

        series.setColor(Color.RED);
        graph.addSeries(series);

        btn_save.setOnClickListener(v -> {
            // `limit` only ever holds whole numbers here (the stored int or a seek bar progress),
            // so the cast loses nothing.
            setIntInPref(ShakeActivity.this, SHAKE_PREF, SHAKE_PREF_INT, (int) limit);
            finish();
        });

        // Set before the listener is attached, so this call does not run `onProgressChanged`.
        seekBar.setProgress((int) limit);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txt_acceleration.setText(getString(R.string.sensitivity) + progress);
                // Takes effect at once in the sensor comparison, but is stored only when Save is
                // pressed.
                limit = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // currently there is no usage for this event
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // currently there is no usage for this event
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        alertDialog();
    }

    private void alertDialog() {
        // "Yes" finishes the screen and discards an unsaved threshold; "No" only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.exit_dialog)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Each counted shake resets the countdown to 6 and restarts the timer, so the window keeps
     * extending while shakes keep coming. The text shows 5/5 on the fifth count just before the
     * count is reset to 0.
     */
    private void limitCounter() {
        limitCounter++;
        countdown = 6;
        // Removes any queued tick first so only one chain of ticks runs; otherwise each shake
        // would add another chain and the countdown would fall faster.
        stopRepeating();
        startRepeating();
        txt_counter.setText(getString(R.string.counter) + limitCounter + "/5");
        if (limitCounter > 4) {
            if (countdown > 0) {
                limitCounter = 0;
                Log.d(TAG, "service supposed to be activated in here...");
                Toast.makeText(this, getString(R.string.supposed_to_send_alert), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startRepeating() {
        // Runs the first tick synchronously, which decrements the countdown at once; later ticks
        // come from the handler.
        mRunnable.run();
    }

    public void stopRepeating() {
        mHandler.removeCallbacks(mRunnable);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before checking, and `stopRepeating` below removes that just-posted
            // tick, which ends the chain.
            mHandler.postDelayed(this, 1000);
            countdown--;
            Log.d(TAG, "run: countdown" + countdown);
            // Trace from 6: ticks at 0 s → 5, 1 s → 4, …, 5 s → 0, then 6 s → −1, which resets.
            // The count therefore clears about 6 s after the last counted shake.
            if (countdown < 0) {
                countdown = 6;
                stopRepeating();
                limitCounter = 0;
            }
        }
    };


    //  Implement shaking start
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;


    @Override
    protected void onResume() {
        super.onResume();
        // Events arrive at the `SENSOR_DELAY_GAME` rate only while the screen is in the
        // foreground.
        mSensorManager.registerListener(sensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(sensorEventListener);
    }

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // we need these values to get the total acceleration
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            // The magnitude includes gravity, about 9.8 at rest. Using the change between readings
            // cancels that constant part: a jump from 9.8 to 23 gives a change of 13.2, which
            // meets a threshold of 12.
            accelerationCurrentValue = Math.sqrt(x * x + y * y + z * z);

            double accelerationChangeValue = Math.abs(accelerationCurrentValue - accelerationPreviousValue);

            accelerationPreviousValue = accelerationCurrentValue;

            txt_counter.setText(getString(R.string.counter) + limitCounter + "/5");
            prog_shakeMeter.setMax((int) limit);
            // The bar's maximum equals the threshold, so the bar is full when a shake would count;
            // both values are truncated to int.
            prog_shakeMeter.setProgress((int) accelerationChangeValue);
            pointsPlotted++;
            // After 1000 points, x restarts at 1 on a fresh series, so the appended x values keep
            // rising within the series.
            if (pointsPlotted > 1000) {
                pointsPlotted = 1;
                series.resetData(new DataPoint[]{
                        new DataPoint(1, 0),
                });
            }

            long actualTime = System.currentTimeMillis();
            Log.d(TAG, "onSensorChanged: current time: " + actualTime);

            // if user reaches the sensitivity set in seekbar on top of shake screen
            if (accelerationChangeValue >= limit) {
                // ignore shakes that come less than 200 ms after the last counted one
                if ((actualTime - lastUpdate) > 200) {
                    // Only counted shakes move the timestamp, so readings below the threshold do
                    // not push back the 200 ms gap.
                    lastUpdate = actualTime;
                    Log.d(TAG, "onSensorChanged: entered");
                    limitCounter();
                }
            }
            // Scrolls to the newest point and passes `pointsPlotted` as the cap on the number of
            // points kept.
            series.appendData(new DataPoint(pointsPlotted, accelerationChangeValue), true, pointsPlotted);
            viewport.setMaxX(pointsPlotted);
            // Shows the latest 200 x units; the minimum is negative for the first points after a
            // start or reset.
            viewport.setMinX(pointsPlotted - 200);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    private void init() {
        txt_acceleration = findViewById(R.id.txt_accel);
        txt_counter = findViewById(R.id.txt_currentAccel);
        txt_prevAccel = findViewById(R.id.txt_prevAccel);
        prog_shakeMeter = findViewById(R.id.prog_shakeMeter);

        seekBar = findViewById(R.id.seekBar);
        btn_save = findViewById(R.id.btn_save);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The device's default accelerometer, which `onResume` registers the listener against.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public int getIntFromPref(Context context, String mypreferences, String key_alert) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(mypreferences, MODE_PRIVATE);
        // Default 12 when nothing has been saved, matching the field's initial value.
        return sharedpreferences.getInt(key_alert, 12);
    }

    public void setIntInPref(Context context, String mypreferences, String key_alert, int interval) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(mypreferences, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key_alert, interval); // value to store
        // Synchronous write, so the value is stored before `finish()` runs in the Save handler.
        editor.commit();
    }
}
