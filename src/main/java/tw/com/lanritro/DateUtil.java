/*
 * Small static date helpers: one parses the pattern yyyy/MM/dd HH:mm, the other formats the
 * current time with any given pattern, both in the US locale.
 */
package tw.com.lanritro;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {


	// 將字串轉型為日期
		public static  Date stringToDate(String s) {
			// With a ParsePosition, SimpleDateFormat.parse returns null instead of throwing when
			// the text does not match the pattern.
			ParsePosition pos = new ParsePosition(0);
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
			java.util.Date strtodate = format.parse(s, pos);
			
			return strtodate;
		}
		
		/**
		 * Returns the current moment formatted with the caller's pattern; no comparison with today
		 * takes place.
		 */
		public static String isToday(String FormatString){
			SimpleDateFormat sdf = new SimpleDateFormat (FormatString, Locale.US);
			Date crdate=new Date();
			String i=sdf.format(crdate);
			return i;
			
			
		}
}
