/*
 * Compares date-time strings in yyyy-MM-dd HH:mm:ss form, parsed with the default locale, against
 * the current moment.
 */
package com.cynerel.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * 判断是否在当日之后,外部传入日期格式(yyyy-MM-dd HH:mm:ss)
	 */
	public static boolean isAfterToday(String date) {
		boolean flag = false;
		try {
			Date now = new Date();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			// Compares with the current instant, not the start of the day; null, empty or
			// unparseable input gives false.
			if (date != null && !date.equals("")) {
				Date dateTemp = df.parse(date);
				flag = now.before(dateTemp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 判断是否在当日之前,外部传入日期格式(yyyy-MM-dd HH:mm:ss)
	 */
	public static boolean isBeforeToday(String date) {
		boolean flag = false;
		try {
			Date now = new Date();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			// Same rules as isAfterToday, returning true for moments already past.
			if (date != null && !date.equals("")) {
				Date dateTemp = df.parse(date);
				flag = now.after(dateTemp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}

	// 获取当前时间与传入时间相差的秒数
	public static long getDiffTime(String time) {
		long diff = 0;
		long hour = 0, minute = 0, second = 0;
		if (time != null && !time.equals("")) {
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			try {
				Date past = sf.parse(time);
				Date now = new Date();
				// Formatting and reparsing now drops its milliseconds, so diff is in whole
				// seconds: now at 12:00:30.700 against 12:00:00 gives 30, and future times give
				// negative values.
				String dateStr = sf.format(now);
				Date dateTemp = sf.parse(dateStr);
				diff = dateTemp.getTime() - past.getTime();
	            hour = diff / (1000 * 60 * 60);
	            minute = diff / (1000 * 60);
	            second = diff / 1000;
	            System.out.println(minute+hour);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Null, empty or unparseable input returns 0; hour and minute are only printed.
		return second;
	}
	
	public static boolean checkIfCloseExpired(Context context,String ad_type,String time){
		// Always false, whatever the arguments.
		return false;
	}
}
