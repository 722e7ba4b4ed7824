package shiyan.gira.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM 卡信息: the phone number the device reports for its SIM, when it reports one.
 */
public class SIMCardInfo {

	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码 ("+86" 去掉); 无法读取时返回 ""
	 */
	public String getNativePhoneNumber() {
		String number = null;
		try {
			number = telephonyManager.getLine1Number();
		} catch (Exception e) {
		}
		if (number == null)
			return "";
		number = number.trim();
		if (number.startsWith("+86"))
			number = number.substring(3);
		return number;
	}
}
