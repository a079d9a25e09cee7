/*
 * Static helpers that turn seconds, millisecond timestamps and Date values into display strings,
 * always formatted in the JVM's default time zone. Timestamps go from string to long to Date and
 * then to getTimeString, which builds a new SimpleDateFormat per call and returns an empty string
 * on any exception. The two getTimeStringAutoShort variants compare the calendar year, month and
 * day of the given time with the current clock to choose a relative label, a weekday or a date
 * pattern. The second variant adds a time-of-day prefix through getTimeHH24Human and
 * getTimeSegmentStr when the default locale's language is Chinese.
 */
package com.renvovan.rbchat.http.logic.dto;

import com.selsatec.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeToolKit
{
	/**
	 * 把用秒数表示的时间转换为以冒号分隔的时间格式<br> 
	 * 如 s=0,则返回00:00        s=12,则返回0:12    s=90,则返回1:30
	 * @param s 秒数
	 * @return 以冒号分隔的时间格式
	 */
	public static String getMMSSFromSS(int s)
	{
		// Negative input returns this fixed string without reaching the format below.
		if(s<0)
			return "00:00";
		
		// Seconds are padded to two digits, but minutes are neither padded nor wrapped at 60:
		// s=125 gives "2:05", s=3725 gives "62:05", and s=0 gives "0:00".
		return String.format("%d", s / 60) + ":" + String.format("%02d", s % 60);
	}

	/**
	 * 将一个UTC Java格式的毫秒级long型时间戳转换成为格式化的本地时间，默认时区为当前设备默认时区，即：
	 * 北京时间2013-3-26的时间戳（放到服务端也将是这个时间戳）转换后的时间字串应该"2013-03-26 08:00"
	 * 
	 * @param dateTimeLong java UTC格式的毫秒级long型时间戳
	 * @param format 时间格式化的格式（含时区）
	 * @return 格式化后的时间串，时间戳为null时返回空串
	 */
	public static String convertTimstampToDefaultTimeZone(String dateTimeLong, String format)
	{
		// A null string gives an empty result at once; any other string is parsed by
		// CommonUtils.getLongValue before formatting.
		return dateTimeLong != null ? getTimeString(getDateTime(dateTimeLong), format) : "";
	}

	/**
	 * Formats in the default time zone; a bad pattern or a null date lands in the catch and yields
	 * an empty string instead of an exception.
	 */
	public static String getTimeString(Date theTime, String format)
	{
		try
		{
			// A fresh formatter per call means no SimpleDateFormat instance is shared between
			// calls or threads.
			SimpleDateFormat sdf = new SimpleDateFormat(format); // 格式化时间
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(theTime);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	
	/**
	 * 将字符串形式的毫秒级时间戳转换成为Date型时间。
	 * 
	 * @param dateTimeLong 字符串形式的毫秒级long型时间戳
	 * @return Date型时间
	 */
	public static Date getDateTime(String dateTimeLong)
	{
		return getDateTime(CommonUtils.getLongValue(dateTimeLong));
	}
	
	/**
	 * 将一个UTC Java格式的毫秒级long型时间戳转换成为Date型本地时间，默认时区为当前设备默认时区，即：
	 * 北京时间2013-3-26的时间戳（放到服务端也将是这个时间戳）转换后的时间Date型时间应该"2013-03-26 08:00"
	 * 
	 * @param dateTimeLong java UTC格式的毫秒级long型时间戳
	 * @return Date型时间
	 */
	public static Date getDateTime(long dateTimeLong)
	{
		return new Date(dateTimeLong);
	}
	
	/**
	 * 自动依据消息时间计算出格式化后的短时间串.
	 * 
	 * @param theTime 源时间
	 * @return 格式化后的短时间串，出错时返回空串
	 */
	public static String getTimeStringAutoShort(Date theTime)
	{
		// Stays empty if anything below throws, so for example a null theTime makes the method
		// return "".
		String ret = "";
		try
		{
			// 默认先计算相对时间
			GregorianCalendar c1 = new GregorianCalendar();
			Date curDate = new Date();
			c1.setTime(curDate);
			int y1 = c1.get(Calendar.YEAR);
			int M1 = c1.get(Calendar.MONTH);
			int d1 = c1.get(Calendar.DAY_OF_MONTH);

			GregorianCalendar c2 = new GregorianCalendar();
			c2.setTime(theTime);
			int y2 = c2.get(Calendar.YEAR);
			int M2 = c2.get(Calendar.MONTH);
			int d2 = c2.get(Calendar.DAY_OF_MONTH);
			// 如果年相同，则再作月和日的对比，否则返回原始时间字串格式
			if (y1 == y2)
			{
				// Now minus theTime in milliseconds; a time later than now gives a negative value,
				// which is also under one minute and so shows as "刚刚".
				long lre = c1.getTimeInMillis() - c2.getTimeInMillis();
				// M1 and M2 are zero-based Calendar months here, but they are only compared with
				// each other.
				if (M1 == M2 && d1 == d2)
				{
					// 当天，计算小时即可
					ret = lre < 60 * 1000 ? "刚刚" : getTimeString(theTime, "HH:mm");
				}
				else
				{
					// 计算其它时间差时，用到絶対时间
					GregorianCalendar yesterday = new GregorianCalendar();
					// Calendar arithmetic rolls yesterday back across month ends, but this branch
					// is reached only within the current year, so on the first day of a year a
					// time from the previous day takes the year-formatted branch below.
					yesterday.add(Calendar.DAY_OF_MONTH, -1);
					GregorianCalendar theDayBeforeYesterday = new GregorianCalendar();
					theDayBeforeYesterday.add(Calendar.DAY_OF_MONTH, -2);
					if (y2 == yesterday.get(Calendar.YEAR) && M2 == yesterday.get(Calendar.MONTH)
							&& d2 == yesterday.get(Calendar.DAY_OF_MONTH))
					{
						ret = "昨天";
					}
					else if (y2 == theDayBeforeYesterday.get(Calendar.YEAR) && M2 == theDayBeforeYesterday.get(Calendar.MONTH)
							&& d2 == theDayBeforeYesterday.get(Calendar.DAY_OF_MONTH))
					{
						ret = "前天";
					}
					else
					{
						ret = getTimeString(theTime, "M/d");
					}
				}
			}
			else
			{
				// A different year gives a two-digit year, month, day and 24-hour time.
				ret = getTimeString(theTime, "yy/M/d HH:mm");
			}
		}
		catch (Exception e)
		{
			// The error is only logged to stderr, and ret is still returned empty.
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage() + " 【NO】");
		}
		return ret;
	}

	/**
	 * 把传进来的date时间（已转成App目前设定的时间时区)转义成可读性更强的友好字串。
	 * 
	 * @param theTime 传进来的date时间（已转成App目前设定的时间时区)
	 * @param inString 非当天时是否在"昨天"、"前天"、星期或日期后额外显示时间，true表示要，否则不要
	 * @param inTime 额外显示的时间是否带时间段（如"上午"），true表示要，否则不要
	 * @return 返回转义后的友好显示时间串，形如：上午08:30 或 昨天 20:08 或 星期二 或 3月3日
	 */
	public static String getTimeStringAutoShort2(Date theTime, boolean inString, boolean inTime)
	{
		String ret = "";
		try
		{
			boolean isChineseLanguage = isChineseLanguage();
			
			// 默认先计算相对时间
			GregorianCalendar c1 = new GregorianCalendar();
			Date curDate = new Date();
			c1.setTime(curDate);
			int y1 = c1.get(Calendar.YEAR);
			// Months are shifted to 1-based here and in the yesterday checks below, so every month
			// comparison in this method uses the same base.
			int M1 = c1.get(Calendar.MONTH) + 1;
			int d1 = c1.get(Calendar.DAY_OF_MONTH);

			GregorianCalendar c2 = new GregorianCalendar();
			c2.setTime(theTime);
			int y2 = c2.get(Calendar.YEAR);
			int M2 = c2.get(Calendar.MONTH) + 1;
			int d2 = c2.get(Calendar.DAY_OF_MONTH);
			
			String ex星期几 = "";
			// 计算时分数据显示
			String ex时分TimeStr = (inString ? " " + getTimeHH24Human(theTime, inTime):"");

			// 昨天与前天的日期
			GregorianCalendar yesterday = new GregorianCalendar();
			// Calendar arithmetic crosses month and year boundaries, and the year is compared too.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			GregorianCalendar theDayBeforeYesterday = new GregorianCalendar();
			theDayBeforeYesterday.add(Calendar.DAY_OF_MONTH, -2);
			// Yesterday and the day before are tested ahead of the year check, so on the first day
			// of a year a time from the previous day still counts as yesterday.
			boolean isYesterday = y2 == yesterday.get(Calendar.YEAR) 
					&& M2 == (yesterday.get(Calendar.MONTH)+1) && d2 == yesterday.get(Calendar.DAY_OF_MONTH);
			boolean isTheDayBeforeYesterday = y2 == theDayBeforeYesterday.get(Calendar.YEAR) 
					&& M2 == (theDayBeforeYesterday.get(Calendar.MONTH)+1) 
					&& d2 == theDayBeforeYesterday.get(Calendar.DAY_OF_MONTH);

			if (y1 == y2 || isYesterday || isTheDayBeforeYesterday)
			{
				long lre = c1.getTimeInMillis() - c2.getTimeInMillis();
				if (M1 == M2 && d1 == d2)
				{
					// Same day: only the time, with a prefix such as "下午" when the locale is
					// Chinese, whatever inString and inTime are.
					ret = getTimeHH24Human(theTime, true);
				}
				else
				{
					// 计算其它时间差时，用到絶対时间
					if (isYesterday)
					{
						ret = "昨天" + ex时分TimeStr;
					}
					else if (isTheDayBeforeYesterday)
					{
						ret = "前天" + ex时分TimeStr;
					}
					else if(lre/3600000L < 24 * 7)// 7天内的消息，显示星期几
					{
						// Reached when the whole-hour difference is under 168: a time 145 hours
						// ago (6 days 1 hour) shows its weekday. DAY_OF_WEEK runs from 1 (Sunday)
						// to 7 (Saturday), hence the -1 to index this Sunday-first array.
						String[] weekStr = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
						ex星期几 = weekStr[c2.get(Calendar.DAY_OF_WEEK) - 1];
						ret = ex星期几 + ex时分TimeStr;
					}
					else
					{
						// Older than a week but in the current year: month and day in Chinese or
						// slash form, depending on the locale, plus the optional time.
						ret = getTimeString(theTime, isChineseLanguage()?"M月d日":"M/d") + ex时分TimeStr;
					}
				}
			}
			else
			{
				// A different year that is neither yesterday nor the day before: two-digit year,
				// month and day.
				ret = getTimeString(theTime, isChineseLanguage?"yy年M月d日":"yy/M/d") + ex时分TimeStr;
			}
		}
		catch (Exception e)
		{
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage() + " 【NO】");
		}
		return ret;
	}
	/**
	 * 将一个Date型对象显示成可读性更好的时间字串模式。
	 * 
	 * <p>
	 * 转换结果形如：08:03 或 上午08:30 或 下午15:20
	 * 
	 * @param theTime 待转义日期
	 * @param inString 为true且当前语言为中文时，在时间前加上时间段（如"上午"）
	 * @return 返回转义后的友好显示时间串
	 */
	private static String getTimeHH24Human(Date theTime, boolean inString)
	{
		String ret = "";
		try
		{
			String timeString = getTimeString(theTime, "HH:mm") ;   
			// The prefix is derived from the already formatted "HH:mm" string, so the label and
			// the shown hour come from the same default time zone.
			ret = (inString&&isChineseLanguage()?getTimeSegmentStr(timeString):"") + timeString;
		}
		catch (Exception e)
		{
			System.err.println("【DEBUG-getTimeHH24Human】计算出错：" + e.getMessage() + " 【NO】");
		}
		
		return ret;
	}
	
	/**
	 * 获取某个时间的时间段串（用于中文环境的友好显示）。
	 * <br>因时间段的 是与小时数有直接关联的，故传入HH的串值。
	 * 
	 * @param HH 时间串，如15:22，只取时与分部分，格式为HH:mm（否则返回空串）
	 * @return 时间段串，如"晚上"或"凌晨"等，如果表达式异常，则返回空串""
	 */
	private static String getTimeSegmentStr(String HH)
	{
		String out = "";
		if(HH != null && HH.length()>=2)
		{
			try
			{
				// Reads the hour from the first two characters: "15:22" gives 15, which yields
				// "下午". A non-numeric start throws NumberFormatException, which is logged and
				// leaves the result empty.
				int h = Integer.parseInt(HH.substring(0,2));
				// Hours 0–6 give 凌晨, 7–12 上午, 13 中午, 14–18 下午 and 19–24 晚上; any other number
				// leaves the result empty.
				if(h >= 0 && h <= 6)
					out = "凌晨";
				else if(h > 6 && h <= 12)
					out = "上午";
				else if(h > 12 && h <= 13)
					out = "中午";
				else if(h > 13 && h <= 18)
					out = "下午";
				else if(h > 18 && h <= 24)
					out = "晚上";
			}
			catch (Exception e)
			{
				System.err.println("【DEBUG-getTimeSegmentStr】计算出错：" + e.getMessage() + " 【NO】");
			}
		}
		return out;
	}
	
	/**
	 * 查看当前设备的语言设置是否是中文。
	 * 
	 * @return true表明当前界面语言是中文，否则是非中文，这时记得进行 具体语言值 的适配操作.
	 */
	private static boolean isChineseLanguage()
	{
		boolean ret = false;
		try
		{
			// Only the language part of the default locale is compared, so zh_CN and zh_TW both
			// count as Chinese.
			ret = Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage());
		}
		catch(Exception e)
		{
			System.err.println("【DEBUG-isChineseLanguage】"+e.getMessage());
			// If the check throws, the method assumes Chinese.
			ret = true;
		}
		return ret;
	}

	public static void main(String[] args) throws Exception
	{
	}
}
