package com.eldatia.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class BaroAltimeter {
    private static BaroCallbackAlt baroCallbackAlt;
    private static BaroCallbackAdj baroCallbackAdj;
    private static final float highAltimeter = 35.0f;
    private static final float lowAltimeter = 25.0f;
    /**
     * Converts inHg to hPa for SensorManager, e.g. 29.92 × 33.86 ≈ 1013.1 hPa.
     */
    private static final float inHg2hPaMagicFactor = 33.86f;
    private static Timer expTimer;
    private static Timer adjTimer;
    private static final long timerPeriodNormal = 600L;
    private static final long timerPeriodFast = 120L;
    private static Sensor pressureSensor;
    private static Double baroAltitude;
    private static boolean valid;
    private static float lastPressure;
    private static boolean timerNormalMode;
    private static boolean enabled;
    private static String stationInfo;
    private static Calendar settTimestamp;
    private static int stationScore;
    private static float altsetting;
    private static BaroListener baroListener;
    private static SensorManager sm;

    public static double getAltitude() {
        return baroAltitude == null ? 0.0 : baroAltitude;
    }


  /** Calculates new normalized barometric value to give user target altitude.
   * @param targetAltitude Altitude to which set the altimeter.
   * @return New altimeter setting, or 0 if none was found.
   */
  public static float setAltitude(double targetAltitude) {
    if (lastPressure > 0) {
      // The search starts at 29.92 and stays within 25–35 inHg.
      float newAltimeter = binSearchAlt(29.92f, BaroAltimeter.lowAltimeter, BaroAltimeter.highAltimeter, targetAltitude, lastPressure);
      // A result within 0.01 of either limit means no setting in range fits, so 0 is returned and
      // altsetting is left unchanged.
      if(newAltimeter - lowAltimeter > 0.01 && highAltimeter - newAltimeter > 0.01) {
        // Rounds to two decimals, e.g. 30.1249 becomes 30.12.
        altsetting = (float) (Math.round(newAltimeter*100))/100f;
        return altsetting;
      }
    }
    return 0f;
  }

  public static interface BaroCallbackAlt {
    /**
     * @param currAltitude MSL altitude calculated from last barometric pressure
     */
    public void updateBaroAlt(float currAltitude);
  }

  public static interface BaroCallbackAdj {
    public void adjustBaroAlt();
  }

  /** Recursive method to find altimeter setting which gives target altitude.
   * Method finds result in the interval limited by parameters lowAltimeter and highAltimeter.
   * @param newAltimeter Altimeter setting to try.
   * @param lowAltimeter Lower limit of interval (from where to start search)
   * @param highAltimeter Higher limit of interval (where to end search)
   * @param targetAltitude Altitude to which set the altimeter.
   * @param pressure Current pressure to calibrate altimeter.
   * @return Value of corresponding altimeter setting.
   */
  private static float binSearchAlt(float newAltimeter, float lowAltimeter, float highAltimeter, double targetAltitude, float  pressure) {
    // A higher setting gives a higher altitude for the same pressure, so a result that is too high
    // lowers the upper limit. The 10 inHg interval falls below 0.01 after about 10 halvings, which
    // bounds the recursion.
    double baroAlt = (double) SensorManager.getAltitude(newAltimeter * inHg2hPaMagicFactor, pressure);
    if((baroAlt == targetAltitude) || (Math.abs(highAltimeter - lowAltimeter) < 0.01))
      return newAltimeter;
    if(baroAlt > targetAltitude)
      highAltimeter = newAltimeter;
    if(!(baroAlt > targetAltitude))
      lowAltimeter = newAltimeter;
    newAltimeter = (highAltimeter + lowAltimeter)/2;
    return binSearchAlt(newAltimeter, lowAltimeter, highAltimeter, targetAltitude, pressure);
  }

  /** Sets station info for current altimeter setting of barometric altimeter,
   * timestamped with the current UTC time.
   * @param info INFORMATION ONLY - for user to track how setting was calculated.
   */
  public static void setStationInfo(String info) {
    setStationInfo(info, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
  }

  public static String getStationInfo() {
    int age = getAge();
    // A negative age means no timestamp was set, so no age is appended.
    String age_txt = age < 0 ? "" : " " + age + " min";
    return stationInfo + age_txt;
  }

  /** Gets age of the station info last set by setStationInfo.
   * @return Age of last baro. altitude corr. in minutes. Negative if not defined.
   */
  public static int getAge() {
    return GenericParser.getAge(settTimestamp);
  }

  public static String getAltimeterString() {
    // Two decimals, e.g. "29.92".
    return String.format("%04.2f", altsetting);
  }

  public static boolean isExpiredError() {
    int age = getAge();
    // Settings 75 minutes or older, or never timestamped, count as expired.
    return age < 0 || age >= 75;
  }

  public static boolean isExpiredWarning() {
    int age = getAge();
    return age < 0 || age >= 60;
  }

  /**
   * Does nothing if already running. On failure it shows a message, undoes partial setup and turns
   * the "useBaro" preference off.
   */
  public static void start(final BaseActivity activity, BaroCallbackAlt baroCallbackAlt, BaroCallbackAdj baroCallbackAdj) {  
    if(enabled)
      return;
    try {
      if (sm == null)
        sm = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
    }
    catch(Exception e) {
      return;
    }
    try {
      pressureSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
      baroListener = new BaroListener();
      // Returns false when the listener can't be registered, including when the device has no
      // pressure sensor.
      if(!sm.registerListener(baroListener, BaroAltimeter.pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
        throw new Exception("No pressure sensor.");
      }
      BaroAltimeter.baroCallbackAlt = baroCallbackAlt;
      BaroAltimeter.baroCallbackAdj = baroCallbackAdj;
      enabled = true;
      startExpTimer();
    } catch(Exception e) {
      activity.toast("No barometer available!");
      stop();
      SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = sPreferences.edit();
      editor.putBoolean("useBaro", false);
      editor.commit();
    }
  }

  public static void stop() {
    stopExpTimer();
    if(sm!=null && baroListener!=null)
      sm.unregisterListener(baroListener);
    enabled = false;
    valid = false;
  }

  private static void startAdjTimer(boolean normalMode) {
    timerNormalMode = normalMode;
    TimerTask tt = new TimerTask() {
      public void run() {
        // Update barometric altitude
        if(BaroAltimeter.baroCallbackAdj != null)
          BaroAltimeter.baroCallbackAdj.adjustBaroAlt();
      }
    };
    // Normal mode waits 600 s and then repeats every 600 s. Fast mode runs at once and then every
    // 120 s.
    long delay = (timerNormalMode ? timerPeriodNormal : 0) * 1000L;
    long interval = (timerNormalMode ? timerPeriodNormal : timerPeriodFast) * 1000L;
    if (adjTimer == null) {
      // A cancelled Timer can't be reused, so stopAdjTimer nulls it and a fresh one is created
      // here.
      adjTimer = new Timer("BaroAdjust");
    }
    adjTimer.schedule(tt, delay, interval);
  }

  private static void stopAdjTimer() {
    if (adjTimer != null) {
      adjTimer.cancel();
      adjTimer = null;
    }
  }

  private static void startExpTimer() {
    TimerTask tt = new TimerTask() {
      public void run() {
        synchronized (BaroAltimeter.class) {
          // A run that stop() cancelled while it waited here starts no adjust timer
          if (expTimer == null)
            return;
          // Switch the adjust timer period when the setting expires or is refreshed
          if((isExpiredWarning() && timerNormalMode) || (!isExpiredWarning() && !timerNormalMode)) {
            stopAdjTimer();
            startAdjTimer(!timerNormalMode);
          }
          else
          {
            if (adjTimer == null)
            {
              startAdjTimer(timerNormalMode);
            }
          }
        }
      }
    };
    if (expTimer == null) {
      expTimer = new Timer("BaroMonitor");
    }
    // The first check runs after 15 s, then every 15 s.
    expTimer.schedule(tt, 15000, 15000);
  }

  private static synchronized void stopExpTimer() {
    if(expTimer != null) {
      expTimer.cancel();
      expTimer = null;
    }
    stopAdjTimer();
  }

  private static class BaroListener implements SensorEventListener {

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      if(event.sensor.getType() == Sensor.TYPE_PRESSURE) {
        lastPressure = event.values[0];
        // Altitude comes from the current altimeter setting converted to hPa.
        baroAltitude = (double) SensorManager.getAltitude(altsetting * inHg2hPaMagicFactor, lastPressure);
        valid = true;
        if(baroCallbackAlt != null)
          BaroAltimeter.baroCallbackAlt.updateBaroAlt(baroAltitude.floatValue());
      }
    }
  }

  public static float getAltimeter() {
    return altsetting;
  }

  public static int getStationScore() {
    return stationScore;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isValid() {
    return valid;
  }

  public static void setAltimeter(float myAltimeter) {
    // The station timestamp is not touched, so the age keeps counting from setStationInfo.
    BaroAltimeter.altsetting = myAltimeter;
  }

  public static void setStationInfo(String info, Calendar calendar) {
    stationInfo = info;
    settTimestamp = calendar;
  }

  public static void setStationScore(int score) {
    stationScore = score;
  }

  static {
    timerNormalMode = true;
    enabled = false;
    stationInfo = "";
    stationScore = 0;
    // Defaults to the standard 29.92 inHg.
    altsetting = 29.92f;
    sm = null;
  }
}
