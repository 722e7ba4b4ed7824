/*
 * Static string parsing and formatting helpers. The parsers swallow failures and return a default.
 * Date text is tried with "yyyy-MM-dd HH:mm:ss" first and "yyyy-MM-dd" second. Each call builds a
 * fresh SimpleDateFormat, so no formatter is shared between threads.
 */
package shiyan.gira.android.utils;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * 字符串操作工具包
 */
public class StringUtils {

	/**
	 * Eleven-digit mobile numbers: 1, then 3–9, then nine more digits, as in "13812345678".
	 */
	private final static Pattern phone = Pattern.compile("^1[3-9]\\d{9}$");

	private final static Pattern shortDate = Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2}$");

	private final static String[] cnNumbers = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static SimpleDateFormat dateFormater() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private static SimpleDateFormat dateFormater2() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * 判断给定字符串是否空白串：null、空串或只有空白字符
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Only space, tab, CR and LF count as blank; any other whitespace, such as a
			// full-width space, makes the string non-empty.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 字符串转整数，失败时返回默认值
	 */
	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
		}
		// The fallback truncates toward zero: "12.7" gives 12 and "-3.9" gives -3. A null str
		// throws in both try blocks and yields defValue.
		try {
			// "12.0" and the like
			return (int) Double.parseDouble(str.trim());
		} catch (Exception e) {
		}
		return defValue;
	}

	/**
	 * 对象转整数: null 或无法转换时返回 0
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		return toInt(obj.toString(), 0);
	}

	/**
	 * 对象转长整数: null 或无法转换时返回 0
	 */
	public static long toLong(String obj) {
		try {
			return Long.parseLong(obj.trim());
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * 字符串转浮点数: null 或无法转换时返回 0
	 */
	public static double toDouble(String obj) {
		try {
			return Double.parseDouble(obj.trim());
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * 字符串转布尔值: 只有 "true"(不分大小写)为真
	 */
	public static boolean toBool(String b) {
		try {
			// trim lets " TRUE " count as true; a null b throws on trim and yields false.
			return Boolean.parseBoolean(b.trim());
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 是否为有效的手机号码 (11 位, 1 开头)
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		if (phoneNumber == null)
			return false;
		return phone.matcher(phoneNumber.trim()).matches();
	}

	/**
	 * MD5 摘要, 32 位小写十六进制
	 */
	public static String getMD5(String str) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] bytes = md.digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// OR-ing with 0x100 always gives three hex digits, and substring(1) keeps the last two
			// with any leading zero. For example, byte 0x0a gives "10a" and then "0a".
			sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	/**
	 * 将 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd" 转为 "yyyy-MM-dd"; 无法识别时原样返回 (null 返回 "")
	 */
	public static String toShortDateString(String sdate) {
		if (sdate == null)
			return "";
		Date date = toDate(sdate);
		if (date == null)
			return sdate;
		return dateFormater2().format(date);
	}

	private static Date toDate(String sdate) {
		try {
			// The long pattern is tried first; a date-only string fails it and falls through to
			// the short one.
			return dateFormater().parse(sdate.trim());
		} catch (ParseException e) {
		}
		try {
			return dateFormater2().parse(sdate.trim());
		} catch (ParseException e) {
		}
		return null;
	}

	/**
	 * 是否为 yyyy-MM-dd 格式的日期
	 */
	public static boolean isDateFormat(String sdate) {
		if (sdate == null || !shortDate.matcher(sdate.trim()).matches())
			return false;
		try {
			SimpleDateFormat f = dateFormater2();
			// Non-lenient parsing rejects fields that the regex lets through, such as "2021-02-30"
			// or "2021-13-01".
			f.setLenient(false);
			f.parse(sdate.trim());
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * 两个 yyyy-MM-dd 日期相差的天数 (edate - sdate); 无法识别时抛出异常
	 */
	public static int daysBetween(String sdate, String edate) throws ParseException {
		SimpleDateFormat f = dateFormater2();
		// UTC has no daylight-saving days of 23 hours, which the integer division would cut to 0.
		// For example, "2024-03-01" to "2024-03-11" gives 10.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long time1 = f.parse(sdate).getTime();
		long time2 = f.parse(edate).getTime();
		return (int) ((time2 - time1) / (1000L * 3600 * 24));
	}

	/**
	 * 数字转中文写法, 如 3 → "三", 12 → "十二", 25 → "二十五"; 100 及以上或负数原样返回
	 */
	public static String friendly_number(int number) {
		if (number < 0 || number >= 100)
			return String.valueOf(number);
		if (number < 10)
			return cnNumbers[number];
		int tens = number / 10;
		int ones = number % 10;
		// 12 gives tens 1, so the result is "" + "十" + "二" = "十二". 20 gives "二十", because a ones
		// digit of 0 is dropped.
		return (tens == 1 ? "" : cnNumbers[tens]) + "十" + (ones == 0 ? "" : cnNumbers[ones]);
	}
}
