package tw.org.pribeno.www.android.threeheight.views;

/**
 * How a chart labels its date axis: by day, by day starting the next day, by week or by month.
 */
public enum LabelMode {
	Day,
	NextDay,
	Week,
	Month
}
