/*
 * Turns device motion into two parallax values and jump impulses, both passed to native code
 * through MarblesMain. start stores the context, registers the best available rotation sensor plus
 * the accelerometer at game rate, and resets the helper reference and counters; stop and release
 * unregister everything. onSensorChanged routes each event by sensor type: orientation degrees are
 * scaled directly, and rotation vectors go through OrientationHelper. Accelerometer samples feed a
 * low-pass filter for jump detection and drive a tilt fallback until a rotation sample arrives.
 * mSensorManager is non-null from registerSensors until unregisterListeners, so repeated register
 * calls do nothing.
 */
package nl.bellenia.marbles;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

class ParallaxController implements SensorEventListener {
    /**
     * Log tag and level constants copied from MarblesMain, passed with every message through log.
     */
    private static String logTag = "ParallaxController.java";
    private int logErrorLevel = MarblesMain.logError;
    private int logAlertLevel = MarblesMain.logAlert;
    private int logWarnLevel = MarblesMain.logWarn;
    private int logInfoLevel = MarblesMain.logInfo;
    private int logDebugLevel = MarblesMain.logDebug;

    /**
     * Type of the sensor whose event last produced parallax values; -1 until one does.
     */
    int lastSensorType = -1;

    /**
     * Shared cap counter for two warnings: the missing-rotation warning stops at 3 and the
     * unknown-sensor warning at 10.
     */
    private int sampleCount = 0;
    /**
     * Set once an orientation or rotation vector sample produced values; while both are false,
     * accelerometer tilt drives the parallax.
     */
    private boolean orientationReceived = false;
    private boolean gameRotationReceived = false;
    /**
     * Counts every event since start, including skipped ones.
     */
    private int eventCount = 0;

    private void log(int type, String text)
    {
        MarblesMain.logger(type, text, false, logTag);
    }

    /**
     * rotationSensorRegistered is set before registerListener runs and cleared again if it fails.
     */
    private boolean rotationSensorRegistered;
    private boolean accelerometerRegistered;

    /**
     * Used by registerSensors for the sensor service and by OrientationHelper for display
     * rotation; set in start and cleared in release.
     */
    private Context mContext;

    /**
     * The helper is created once here and kept across stop and start; every handler checks it for
     * null.
     */
    public ParallaxController()
    {
        orientationHelper = new OrientationHelper();
    }

    /* Start and register all sensors.
     */
    public boolean start(Context context)
    {
        // The context must be stored before register, which reads it.
        mContext = context;

        boolean result = register();

        // An identity reference measures rotation vector angles from the world frame rather than
        // from the first sample.
        orientationHelper.setIdentityReference();
        sampleCount = 0;

        // Clearing these flags lets accelerometer tilt drive parallax again until a rotation or
        // orientation sample arrives.
        gameRotationReceived = false;
        orientationReceived = false;
        eventCount = 0;

        return result;
    }

    /* Unregister all registered sensors and release references.
     */
	public void release()
    {
        // The context is dropped before unregistering; a later start must supply a new one.
        mContext = null;
        stop();
    }

    /* Unregister all objects.
     */
	public void stop()
    {
        // False keeps the last parallax values on the native side instead of resetting them to
        // zero.
        unregisterListeners(false);
    }

    /* Register the sensors with the game sampling rate.
    */
	public boolean register()
    {
        // SENSOR_DELAY_GAME is a rate constant that registerListener accepts in place of a
        // microsecond period.
        return registerSensors(SensorManager.SENSOR_DELAY_GAME);
    }

    /* Register all required sensor listeners on demand.
     */
    public boolean registerSensors(int samplingPeriodUs)
    {
        log(logDebugLevel, "registerSensorManager(), samplingPeriodUs:" + samplingPeriodUs +
            ", mSensorManager==null:" + (mSensorManager==null));

        // A non-null manager means registration already ran, so the earlier outcome is returned
        // without registering twice.
        if (mSensorManager != null)
            return rotationSensorRegistered || accelerometerRegistered;

        // mContext must have been set by start before this runs.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager == null) {
            log(logErrorLevel, "mSensorManager == null");
            return false;
        }

        // TYPE_GAME_ROTATION_VECTOR is best
        // TYPE_ROTATION_VECTOR is available on devices with gyrometer (a.k.a. gyroscope)
        // TYPE_GEOMAGNETIC_ROTATION_VECTOR can be used without gyrometer
        // TYPE_ORIENTATION is the last rotation fallback
        // TYPE_ACCELEROMETER is registered in addition
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // Rotation sources are checked from best to worst, and the first one the device has is
        // chosen.
        final int preferredSensorType;
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            preferredSensorType = Sensor.TYPE_GAME_ROTATION_VECTOR;
            log(logInfoLevel, "preferredSensor:TYPE_GAME_ROTATION_VECTOR");
            rotationSensorRegistered = true;
        }
        else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            preferredSensorType = Sensor.TYPE_ROTATION_VECTOR;
            log(logInfoLevel, "preferredSensor:TYPE_ROTATION_VECTOR");
            rotationSensorRegistered = true;
        }
        else if (mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null) {
            preferredSensorType = Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
            log(logInfoLevel, "preferredSensor:TYPE_GEOMAGNETIC_ROTATION_VECTOR");
            rotationSensorRegistered = true;
        }
        else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
            preferredSensorType = Sensor.TYPE_ORIENTATION;
            log(logInfoLevel, "preferredSensor:TYPE_ORIENTATION");
            rotationSensorRegistered = true;
        }
        else {
            // Zero only satisfies definite assignment; with rotationSensorRegistered false it is
            // never used.
            preferredSensorType = 0;

            // Diagnostics only: lists all sensors and whether an accelerometer and a magnetometer
            // exist.
            for (int index = 0; index < sensors.size(); ++index)
                log(logDebugLevel, "sensor: " + sensors.get(index).toString());

            boolean acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
            boolean mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;

            log(logInfoLevel, "acc:" + acc + ", mag:" + mag);

            log(logWarnLevel, "no rotation/orientation sensor found!");

            rotationSensorRegistered = false;
        }

        if (rotationSensorRegistered)
		{
            Sensor preferredSensor = mSensorManager.getDefaultSensor(preferredSensorType);

            log(logInfoLevel, "preferredSensor.getMinDelay():" + preferredSensor.getMinDelay());

            // On failure, the flag is cleared below so accelerometer tilt takes over parallax.
            boolean success = mSensorManager.registerListener(this, preferredSensor, samplingPeriodUs);

            log(logInfoLevel, "mSensorManager.registerListener(" + preferredSensorType + "), success:" + success);

            if (!success) {
                for (int id = 0; id < sensors.size(); ++id)
                    log(logInfoLevel, "sensor[" + id + "]: " + sensors.get(id).toString());

                boolean acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
                boolean mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;

                log(logInfoLevel, "acc:" + acc + ", mag:" + mag);

                log(logErrorLevel, "mSensorManager.registerListener() failed!");

                rotationSensorRegistered = false;
            }
        }

        // The accelerometer is registered regardless of the rotation sensor, because it also feeds
        // jump detection.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
        {
            log(logErrorLevel, "Sensor.TYPE_ACCELEROMETER not available!");

            accelerometerRegistered = false;
        }
        else
        {
            accelerometerRegistered = mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    samplingPeriodUs);

            if (accelerometerRegistered)
                log(logInfoLevel, "mSensorManager.registerListener(TYPE_ACCELEROMETER), success:" + accelerometerRegistered);
            else {
                for (int id = 0; id < sensors.size(); ++id)
                    log(logInfoLevel, "sensor: " + sensors.get(id).toString());

                boolean acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
                boolean mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;

                log(logInfoLevel, "acc:" + acc + ", mag:" + mag);

                log(logErrorLevel, "mSensorManager.registerListener(TYPE_ACCELEROMETER), success:" + accelerometerRegistered);
            }
        }

        // True if at least one listener is active, so a device with only an accelerometer still
        // counts as success.
        return rotationSensorRegistered || accelerometerRegistered;
    }

    private SensorManager mSensorManager;
    /**
     * Low-pass filtered acceleration, null until the first accelerometer sample; start does not
     * reset it.
     */
    private float[] lowPassAccel;
    private OrientationHelper orientationHelper;

    /* Pass the parallax values to the native side.
     */
    public void setParallaxValues(float sensorX, float sensorY)
    {
        MarblesMain.nativeSetParallaxValues(sensorX, sensorY);
    }

    public void unregisterListeners(boolean hasPause)
    {
        // Does nothing when not registered, so repeated stop calls have no effect.
        if (mSensorManager != null && orientationHelper != null) {
            mSensorManager.unregisterListener(this);
            // Nulling the manager lets the next registerSensors call register again.
            mSensorManager = null;

            // Unless start sets the identity again, the first rotation sample after
            // re-registration becomes the new reference.
            orientationHelper.invalidate();
            rotationSensorRegistered = false;
            accelerometerRegistered = false;
            // With hasPause true, the native side is reset to a centered view.
            if (hasPause)
                setParallaxValues(0.f, 0.f);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Accuracy 0 (SENSOR_STATUS_UNRELIABLE) or lower is logged as a warning, higher as info.
        if (accuracy <= 0)
            log(logWarnLevel, "onAccuracyChanged(" + sensor.getName() + ", " + accuracy + ")");
        else
            log(logInfoLevel, "onAccuracyChanged(" + sensor.getName() + ", " + accuracy + ")");
    }

    /**
     * Weight of the previous filtered value, so each new sample contributes 20 percent.
     */
    static final float ALPHA = 0.8f;

    public void onSensorChanged(SensorEvent event)
    {
        // Events are ignored while no helper exists.
        if (orientationHelper == null)
            return;

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Skip all-zero samples until a real orientation sample was received
            if (x != 0.f || y != 0.f || z != 0.f || orientationReceived) {
                // TYPE_ORIENTATION
                //   azimuth is the rotation around the z-axis away from the y-axis
                //   pitch is the rotation around the x axis away from the horizontal plane
                //   roll is the rotation around the y axis away from the vertical plane
                // Pitch and roll are scaled to the -1..1 range here.

                float parallaxX = -y / 90.f;
                // Degrees divided by 90 are not clamped, so pitch beyond 90 degrees gives
                // magnitudes above 1; pitch 45 and roll -30 give X -0.5 and Y -0.333.
                float parallaxY = z / 90.f;

                setParallaxValues(parallaxX, parallaxY);

                orientationReceived = true;
                lastSensorType = event.sensor.getType();
            }
        }
        else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ||
                 event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR ||
                 event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            // Null means this sample only set a new reference after invalidate, not that the data
            // was bad.
            float[] angles = orientationHelper.computeAngles(mContext, event);

            // Otherwise rotation about y becomes X and negated rotation about x becomes Y, both
            // already clamped to -1..1; NaN in either skips the update.
            if (angles == null)
                log(logWarnLevel, "vectors == null, interpretation of data failed");
            else if (!Float.isNaN(angles[2]) && !Float.isNaN(angles[1])) {
                // TYPE_GAME_ROTATION_VECTOR or TYPE_ROTATION_VECTOR or TYPE_GEOMAGNETIC_ROTATION_VECTOR
                //   angle changes are normalized to the -1..1 range

                setParallaxValues(angles[2], -angles[1]);

				// Set for any of the three rotation vector types, which turns off the
				// accelerometer tilt fallback.
				gameRotationReceived = true;
                lastSensorType = event.sensor.getType();
            } else {
                log(logWarnLevel, "TYPE_GAME_ROTATION_VECTOR NaN " + angles[2] + ", " + -angles[1]);
			}
        }
        else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            if (lowPassAccel == null)
            {
                // The first sample seeds the filter, and no jump is checked for it.
                lowPassAccel = new float[3];
                lowPassAccel[0] = event.values[0];
                lowPassAccel[1] = event.values[1];
                lowPassAccel[2] = event.values[2];
            }
            else
            {
                lowPassAccel[0] = ALPHA * lowPassAccel[0] + (1.f - ALPHA) * event.values[0];
                lowPassAccel[1] = ALPHA * lowPassAccel[1] + (1.f - ALPHA) * event.values[1];
                lowPassAccel[2] = ALPHA * lowPassAccel[2] + (1.f - ALPHA) * event.values[2];

                // High-pass part: sample minus filtered value equals 0.8 times the sample minus
                // the previous filtered value.
                float x = event.values[0] - lowPassAccel[0];
                float y = event.values[1] - lowPassAccel[1];
                float z = event.values[2] - lowPassAccel[2];

                // A strong upward peak above the filtered value counts as a jump
                if (z > 8.0f) {
                    // z above 8 means the sample rose more than 10 m/s² over the previous filtered
                    // value; filtered 9.8 and sample 25 give filtered 12.84 and z 12.16.
                    MarblesMain.nativeJumpDevice(z);
                }
            }

            // Once a rotation or orientation sample has arrived, accelerometer samples serve only
            // for jump detection.
            if (rotationSensorRegistered && (gameRotationReceived || orientationReceived)) {
                ;
            } else {
                // Readings in m/s² are converted to multiples of gravity.
                double xG = event.values[0] / 9.81f;
                double yG = event.values[1] / 9.81f;
                double zG = event.values[2] / 9.81f;

                // Tilt angles are scaled from -90..90 degrees to -1..1

                float x = (float) -Math.atan(yG / Math.sqrt((xG * xG) + (zG * zG))) / 1.570795f;
                // Each atan gives one axis's tilt from the horizontal plane, divided by about π/2,
                // and the negations cancel below; flat (0, 0, 9.81) gives 0, 0, and upright (0,
                // 9.81, 0) gives X 1.
                float y = (float) -Math.atan(xG / Math.sqrt((yG * yG) + (zG * zG))) / 1.570795f;

                setParallaxValues(-x, -y);

                lastSensorType = event.sensor.getType();

                if (rotationSensorRegistered && !gameRotationReceived && !orientationReceived) {
                    // Warns at most three times, and only after ten events, that a registered
                    // rotation sensor has not delivered data yet.
                    if (sampleCount < 3 && eventCount > 10) {
                        log(logWarnLevel, "_rotOrSensorsAvailable but not yet received");

                        sampleCount++;
                    }
                }
            }
        }
        else
        {
            // Unknown types are logged only while the shared sampleCount is below 10.
            if (sampleCount < 10)
            log(logWarnLevel, "unknown event.sensor.getType():"+event.sensor.getType()+", values[0]"+event.values[0]);

            sampleCount++;
        }

        // Counted after every branch, so the missing-rotation warning waits for more than ten
        // events of any type.
        eventCount++;
    }
}
