/*
 * Estimates the hours of battery left from a model of current draw per setting. The singleton
 * reads battery capacity from PowerProfile, never going below 1800, and reads optional customized
 * draw values once. getConsumption adds a base idle draw plus extras for each feature enabled in
 * the current power mode's row, including a backlight term scaled by brightness and screen
 * timeout. getRemainingTime and getOperationTime divide the charge left by that draw, which is
 * cached in idleConsumption until setPowerMode recomputes it.
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.talletia.powersavemode.common.utils.XmlParseUtils;

public class RemainingTimeCalculate {
	/**
	 * Created once by getInstance; later calls ignore their context argument.
	 */
	private static RemainingTimeCalculate instance = null;

	/**
	 * Indices into consumptionArray. OPERATION_IDLE adds no extra draw in getOperationTime.
	 */
	public static int OPERATION_CALL = 0;
	public static int OPERATION_MUSIC = 1;
	public static int OPERATION_INTERNET = 2;
	public static int OPERATION_VIDEO = 3;
	public static int OPERATION_IDLE = 4;

	/**
	 * Default per-activity draws, replaced by initConsumption when a valid customized list is
	 * present.
	 */
	private static double CONSUMPTION_CALL = 200;
	private static double CONSUMPTION_MUSIC = 43;
	private static double CONSUMPTION_INTERNET = 246;
	private static double CONSUMPTION_VIDEO = 283;
	private static double CONSUMPTION_IDLE = 6;

	/**
	 * Extra draw added for each feature the current mode row enables. BACKLIGHT_0 and
	 * BACKLIGHT_100 are the draws at the two ends of the brightness range.
	 */
	private static double CONSUMPTION_NETWORK = 6;
	private static double CONSUMPTION_MOBILEDATA = 10;
	private static double CONSUMPTION_WIFI = 15;
	private static double CONSUMPTION_GPS = 15;
	private static double CONSUMPTION_BACKLIGHT_0 = 30;
	private static double CONSUMPTION_BACKLIGHT_100 = 400;
	private static double CONSUMPTION_LOCKWAITING_RATIO = 1;
	private static double CONSUMPTION_FEEDBACK = 5;
	private static double CONSUMPTION_BLUETOOTH = 15;
	private static double CONSUMPTION_AUTOSYNC = 10;
    /**
     * continuationRatio weights the four activity draws in getRemainingTime; awakeRatio scales the
     * screen-timeout term in getConsumption.
     */
    private static double continuationRatio = 0.05;
	private static double awakeRatio = 0.3;
	/**
	 * The raw customized string, read once and kept in a static field.
	 */
	private static String consumptionValues = null;
	private static double[] consumptionArray = { CONSUMPTION_CALL, CONSUMPTION_MUSIC, CONSUMPTION_INTERNET, CONSUMPTION_VIDEO, CONSUMPTION_IDLE };

	private Context mContext;
	/**
	 * Only raised by the PowerProfile value, never lowered.
	 */
	private int batteryCapacity = 1800; // mAh
	/**
	 * Zero-based row index into the modes table, -1 until it is set or loaded.
	 */
	private int powerMode = -1;
	/**
	 * Cached draw of the current mode. A value of 0 or less makes callers compute it on demand.
	 */
	private double idleConsumption = 0;

	private RemainingTimeCalculate(Context context) {
		// Keeps the application context, so the singleton holds no activity.
		this.mContext = context.getApplicationContext();
		int profileCapacity = (int) new PowerProfile(mContext).getBatteryCapacity();
		if (profileCapacity > batteryCapacity) {
			batteryCapacity = profileCapacity;
		}
		initConsumption();
	}

	public static RemainingTimeCalculate getInstance(Context context) {
		if (null == instance) {
			instance = new RemainingTimeCalculate(context);
		}
		return instance;
	}

	// Customized values come as 17 numbers separated by ';'
	private void initConsumption() {
		if (consumptionValues == null) {
			consumptionValues = XmlParseUtils.parseCustomizeFile("powersaving_consumption");
		}
		if (consumptionValues != null) {
			String[] cValues = consumptionValues.split(";");
			// Any count other than 17 keeps all defaults. A parse error partway through keeps the
			// values assigned before it: a bad 6th number leaves the first five customized.
			if (cValues.length != 17)
				return;
			try {
				CONSUMPTION_CALL = Double.valueOf(cValues[0]);
				CONSUMPTION_MUSIC = Double.valueOf(cValues[1]);
				CONSUMPTION_INTERNET = Double.valueOf(cValues[2]);
				CONSUMPTION_VIDEO = Double.valueOf(cValues[3]);
				CONSUMPTION_IDLE = Double.valueOf(cValues[4]);
				
				CONSUMPTION_NETWORK = Double.valueOf(cValues[5]);
				CONSUMPTION_MOBILEDATA = Double.valueOf(cValues[6]);
				CONSUMPTION_WIFI = Double.valueOf(cValues[7]);
				CONSUMPTION_GPS = Double.valueOf(cValues[8]);
				CONSUMPTION_BACKLIGHT_0 = Double.valueOf(cValues[9]);
				CONSUMPTION_BACKLIGHT_100 = Double.valueOf(cValues[10]);
				CONSUMPTION_LOCKWAITING_RATIO = Double.valueOf(cValues[11]);
				CONSUMPTION_FEEDBACK = Double.valueOf(cValues[12]);
				CONSUMPTION_BLUETOOTH = Double.valueOf(cValues[13]);
				CONSUMPTION_AUTOSYNC = Double.valueOf(cValues[14]);

			    continuationRatio = Double.valueOf(cValues[15]);
				awakeRatio = Double.valueOf(cValues[16]);
			} catch (Exception e) {
			}
			consumptionArray = new double[] { CONSUMPTION_CALL, CONSUMPTION_MUSIC, CONSUMPTION_INTERNET, CONSUMPTION_VIDEO, CONSUMPTION_IDLE };
		}
	}

	public void setPowerMode(int modes) {
		// Mode ids are one-based and rows zero-based, so id 4 maps to row 3. The draw is
		// recomputed at once so later estimates use the new mode.
		powerMode = modes - 1;
		idleConsumption = getConsumption();
	}

	public void loadPowerMode() {
		SharedPreferences prefs = mContext.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
		// With nothing stored, id 4 is used, which is row 3.
		powerMode = prefs.getInt("current_mode_id", 4) - 1;
	}

	public double getOperationTime(int batteryLevel, int operation) {
		double operationConsumption = 0;
		// Integer arithmetic: 3000 mAh at 37% gives 111000/100 = 1110.
		double currentPower = batteryCapacity * batteryLevel / 100;
		if (operation != OPERATION_IDLE) {
			operationConsumption = consumptionArray[operation];
		}

		if (idleConsumption <= 0)
			idleConsumption = getConsumption();
		// Music at the default 43 plus an idle draw of 60 gives 1110/103 ≈ 10.8. A non-positive
		// total returns 0 instead of dividing.
		operationConsumption += idleConsumption;
		if (operationConsumption > 0)
			return currentPower / operationConsumption;
		else
			return 0.0;
	}

	public double getConsumption() {
		double consumption = CONSUMPTION_IDLE;
		Cursor curMode = null;
		try {
			curMode = mContext.getContentResolver().query(Modes.ModeColumns.CONTENT_URI, null, null, null, null);
			// An index outside the table reloads the mode from preferences. If that index is still
			// out of range, moveToPosition fails and only CONSUMPTION_IDLE is returned.
			if ((curMode.getCount() > powerMode) && (powerMode >= 0)) {
			} else {
				loadPowerMode();
			}
			if (curMode.moveToPosition(powerMode)) {
				if (curMode.getInt(curMode.getColumnIndexOrThrow("base_net")) == 1) {
					consumption = consumption + CONSUMPTION_NETWORK;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_NETWORK:" + CONSUMPTION_NETWORK);
				}
				if (curMode.getInt(curMode.getColumnIndexOrThrow("net_data")) == 1) {
					consumption = consumption + CONSUMPTION_MOBILEDATA;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_MOBILEDATA:" + CONSUMPTION_MOBILEDATA);
				}
				if (curMode.getInt(curMode.getColumnIndexOrThrow("wifi")) == 1) {
					consumption = consumption + CONSUMPTION_WIFI;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_WIFI:" + CONSUMPTION_WIFI);
				}
				if (curMode.getInt(curMode.getColumnIndexOrThrow("gps")) == 1) {
					consumption = consumption + CONSUMPTION_GPS;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_GPS:" + CONSUMPTION_GPS);
				}
				int timeOut = curMode.getInt(curMode.getColumnIndexOrThrow("timeout"));
				double backLightRatio = 0.0;
				Log.d("RemainingTimeCalculate", "consumption timeout:" + timeOut);
				// Share of time the backlight is on, from screen timeouts up to 30 minutes
				if (timeOut > 0 && timeOut <= 1800000) {
					// With defaults, a 60,000 ms timeout gives 60000/(1,800,000×0.3) ≈ 0.111.
					// Timeouts of 540,000 ms or more reach the cap of 1, and timeouts outside the
					// range leave the ratio at 0.
					backLightRatio = CONSUMPTION_LOCKWAITING_RATIO * timeOut / (1.8E06 * awakeRatio);
					if (backLightRatio > 1.0) {
						backLightRatio = 1.0;
					}
				}
				int backLight = curMode.getInt(curMode.getColumnIndexOrThrow("brightness"));
				Log.e("RemainingTimeCalculate", "consumption backLight:" + backLight);
				// Auto brightness uses the midpoint draw, 30+370/2 = 215 with defaults. Manual
				// brightness interpolates over 0..255, so 102 gives 30+370×102/255 = 178. Either
				// value is multiplied by the timeout ratio.
				if (curMode.getInt(curMode.getColumnIndexOrThrow("brightness_auto")) == 1) {
					consumption = consumption + (CONSUMPTION_BACKLIGHT_0 + ((CONSUMPTION_BACKLIGHT_100 - CONSUMPTION_BACKLIGHT_0) / 2)) * backLightRatio;
					Log.e("RemainingTimeCalculate", "consumption + CONSUMPTION_BACKLIGHT:" + (CONSUMPTION_BACKLIGHT_0 + ((CONSUMPTION_BACKLIGHT_100 - CONSUMPTION_BACKLIGHT_0) / 2)) * backLightRatio);
				} else if (backLight >= 0) {
					consumption = consumption + (CONSUMPTION_BACKLIGHT_0 + ((CONSUMPTION_BACKLIGHT_100 - CONSUMPTION_BACKLIGHT_0) * backLight / 255)) * backLightRatio;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_BACKLIGHT:" + (CONSUMPTION_BACKLIGHT_0 + ((CONSUMPTION_BACKLIGHT_100 - CONSUMPTION_BACKLIGHT_0) * backLight / 255)) * backLightRatio);
				}
				if (curMode.getInt(curMode.getColumnIndexOrThrow("feedback")) == 1) {
					consumption = consumption + CONSUMPTION_FEEDBACK;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_FEEDBACK:" + CONSUMPTION_FEEDBACK);
				}
				if (curMode.getInt(curMode.getColumnIndexOrThrow("bluetooth")) == 1) {
					consumption = consumption + CONSUMPTION_BLUETOOTH;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_BLUETOOTH:" + CONSUMPTION_BLUETOOTH);
				}
				if (curMode.getInt(curMode.getColumnIndexOrThrow("sync")) == 1) {
					consumption = consumption + CONSUMPTION_AUTOSYNC;
					Log.d("RemainingTimeCalculate", "consumption + CONSUMPTION_AUTOSYNC:" + CONSUMPTION_AUTOSYNC);
				}
				Log.e("RemainingTimeCalculate", "jdoe debug consumption:" + consumption);
			}
		} finally {
			// The cursor is closed even when a column lookup throws.
			if (null != curMode) {
				curMode.close();
			}
		}
		return consumption;
	}

	public double getRemainingTime(int batteryLevel) {
		double currentPower = batteryCapacity * batteryLevel / 100;
		if (idleConsumption <= 0.0)
			idleConsumption = getConsumption();
		// A fraction of all four activity draws is added to the mode's draw. The defaults sum to
		// 772, and ×0.05 gives 38.6, so an idle draw of 60 yields 1110/98.6 ≈ 11.3.
		if (idleConsumption > 0.0)
			return currentPower / (idleConsumption + (CONSUMPTION_CALL + CONSUMPTION_MUSIC + CONSUMPTION_INTERNET + CONSUMPTION_VIDEO) * continuationRatio);
		else
			return 0.0;
	}
}
