/*
 * Turns a list of blood pressure readings into five HTML documents, each an asset template with
 * one JavaScript call inserted before its last closing script tag. The constructor resolves the
 * @-placeholders of the chart style, line style, reference-line and shaded-area strings, then
 * calls refreshChart once as its last step. refreshChart builds day labels with getDateLabels,
 * series strings and statistics with getBPChartData, substitutes them into DrawChart and SetValues
 * calls, and stores the results that the getters return. Nothing is recomputed after construction,
 * so new readings or sizes need a new instance.
 */
package tw.org.pribeno.www.android.threeheight.businesslogics;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import tw.com.lanleto.R;
import tw.org.pribeno.www.android.threeheight.entities.BloodPressureEntity;
import tw.org.pribeno.www.android.threeheight.views.LabelMode;
import tw.org.pribeno.www.android.utils.ItriDateTime;
import tw.org.pribeno.www.android.utils.ItriDateTimeUtil;
import tw.org.pribeno.www.android.utils.ItriStringUtil;

public class BloodPressureChartGenerator {
	private static final String TAG = "BPChartGenerator";
	/**
	 * Scanned in list order; same-day readings are merged only when they are adjacent, so the list
	 * is expected to be sorted by record time.
	 */
	private final List<BloodPressureEntity> entities;
	private final Context context;
	private final ItriDateTime start;
	private final ItriDateTime end;
	private final LabelMode labelMode;
	private final int height;
	private final int width;
	private String chartStyle;
	private String chartStyle1;
	private String assistLines;
	private String assistLines2;
	private String assistAreas;
	
	/**
	 * Filled once by refreshChart at the end of the constructor; each holds a full HTML page.
	 */
	private String historyChartScript;
	private String trendChartScript;
	private String candleChartScript;
	private String distributionChartScript;
	private String statisticChartScript;
	
	private final static String alarmColor="#FF0000";
	private final static String warringColor="#F7931E";

	
	/**
	 * Series styles by chart: 0 for history with systolic, diastolic and pulse, 1 for trend with
	 * systolic and diastolic drawn with dots of size 4, 2 for candle.
	 */
	private final String[] linesStyle= new String[3];
	
	public BloodPressureChartGenerator(final List<BloodPressureEntity> entities
			, final Context context
			, final ItriDateTime start
			, final ItriDateTime end
			, final LabelMode labelMode, final int height, final int width){
		this.entities=entities;
		this.context=context;
		this.start=start;
		this.end=end;
		this.labelMode=labelMode;
		this.height=height;
		this.width=width;
		
		linesStyle[0] = "[{'name':'" + context.getResources().getString(R.string.systolic_BP) + "', 'color':'rgba(255, 0, 0, 0.6)', 'width':2, 'dotSize':0}"
			+ ", {'name':'" + context.getResources().getString(R.string.diastolic_BP) + "', 'color':'rgba(0, 255, 0, 0.6)', 'width':2, 'dotSize':0}"
			+ ", {'name':'" + context.getResources().getString(R.string.pulse) + "', 'color':'rgba(0, 0, 0, 0.6)', 'width':2, 'dotSize':0}]";
		linesStyle[1] = "[{'name':'" + context.getResources().getString(R.string.systolic_BP) + "', 'color':'rgba(255, 0, 0, 0.6)', 'width':2, 'dotSize':4}"
			+ ", {'name':'" + context.getResources().getString(R.string.diastolic_BP) + "', 'color':'rgba(0, 255, 0, 0.6)', 'width':2, 'dotSize':4}]";
		linesStyle[2] = "[{'name':'" + context.getResources().getString(R.string.strBPname) + "', 'color':'#0a875d', 'width':2, 'dotSize':0}"
			+ ", {'name':'" + context.getResources().getString(R.string.pulse) + "', 'color':'#AA000000', 'width':2, 'dotSize':0}]";
		
		chartStyle="{'valueMax':140, 'bgImage':'chart_bd.png', 'width':@width"
			+ ", 'height':@heigh, 'axisX':25, 'axisY':10, 'labelColor':'#808080', 'verticalSegmentLineColor':'#FFFFFF', 'axisYStep':@axisYStep, 'topBorder':10, 'legendSize':8, 'axisXStep':20}";
		chartStyle1="{'valueMax':140, 'bgImage':'chart_bd.png', 'width':@width"
			+ ", 'height':@heigh, 'axisX':25, 'axisY':10, 'labelColor':'#808080', 'verticalSegmentLineColor':'#FFFFFF', 'axisYStep':@axisYStep, 'topBorder':10, 'legendSize':8, 'axisXStep':20"
			+ ", 'YAxisLabel':'" + context.getResources().getString(R.string.systolic_BP)
			+ "', 'XAxisLabel':'" + context.getResources().getString(R.string.diastolic_BP) + "' }";
		
		// The Y axis step is 20 when there are readings and 50 when the list is empty.
		if(entities.size()>0){
			chartStyle = chartStyle.replace("@axisYStep", "20");
			chartStyle1 = chartStyle1.replace("@axisYStep", "20");
		}
		else{
			chartStyle = chartStyle.replace("@axisYStep", "50");
			chartStyle1 = chartStyle1.replace("@axisYStep", "50");
		}
		
		// Runs before refreshChart so the commands get concrete sizes; for example width 360 and
		// height 300 put 'width':340 and 'height':300 into both styles.
		setScreenSizeToChartStyle();
		
		assistLines="[{'value':@value1, 'color':'@alarmColor','text':'"
				+ context.getResources().getString(R.string.diastolic_BP) + " "
				+ context.getResources().getString(R.string.warning_zone) + " >'}"
				+ ",{'value':@value2, 'color':'@warringColor','text':'"
				+ context.getResources().getString(R.string.safety_zone) + "'}"
				+ ",{'value':@value3, 'color':'@alarmColor','text':'"
				+ context.getResources().getString(R.string.systolic_BP) + " "
				+ context.getResources().getString(R.string.warning_zone) + " >'}"
				+ ",{'value':@value4, 'color':'@warringColor','text':'"
				+ context.getResources().getString(R.string.safety_zone) + "'}"
				+ "]";
		// Reference lines with their labels: 90 as the diastolic warning and 80 as its safe limit,
		// 140 as the systolic warning and 120 as its safe limit; warning lines use the alarm color
		// and safe lines the other color.
		assistLines=assistLines.replace("@value1", "90");
		assistLines=assistLines.replace("@value2", "80");
		assistLines=assistLines.replace("@value3", "140");
		assistLines=assistLines.replace("@value4", "120");
		assistLines=assistLines.replace("@alarmColor", alarmColor);
		assistLines=assistLines.replace("@warringColor", warringColor);
		// The same two warning levels without text or safe lines, used by the trend and candle
		// charts.
		assistLines2 = "[{'value':@value1, 'color':'@alarmColor'}"
			+ ",{'value':@value3, 'color':'@alarmColor'}"
			+ "]";
		assistLines2 = assistLines2.replace("@value1", "90");
		assistLines2 = assistLines2.replace("@value3", "140");
		assistLines2 = assistLines2.replace("@alarmColor", alarmColor);
		
		assistAreas = "[{'x1':@x11,'y1':@y11,'x2':@x21,'y2':@y21, 'color':'@color1'}" +
			",{'x1':@x12,'y1':@y12,'x2':@x22,'y2':@y22, 'color':'@color2'}" +
			"]";
		// Two shaded rectangles anchored at the origin, up to 90 by 140 and 80 by 120; the scatter
		// dots put diastolic on x and systolic on y, so these match the warning and safe limits
		// above.
		assistAreas = assistAreas.replace("@x11", "0");
		assistAreas = assistAreas.replace("@y11", "0");
		assistAreas = assistAreas.replace("@x21", "90");
		assistAreas = assistAreas.replace("@y21", "140");
		assistAreas = assistAreas.replace("@x12", "0");
		assistAreas = assistAreas.replace("@y12", "0");
		assistAreas = assistAreas.replace("@x22", "80");
		assistAreas = assistAreas.replace("@y22", "120");
		assistAreas = assistAreas.replace("@color1", "#a7bc99"); 
		assistAreas = assistAreas.replace("@color2", "#a7ac79");
		
		
		// Must stay last: it reads every style and assist string built above.
		refreshChart();
	}
	public String getHistoryChartScript(){ return this.historyChartScript; }
	public String getTrendChartScript(){ return this.trendChartScript; }
	public String getCandleChartScript(){ return this.candleChartScript; }
	public String getDistributionChartScript(){ return this.distributionChartScript; }
	public String getStatisticChartScript() { return this.statisticChartScript; }
	
	private void refreshChart(){
		
		String xlabels = getDateLabels(start, end, labelMode);
		// getBPChartData fills this instance in place while it builds the series, so it must run
		// before the SetValues string is assembled below.
		BPStatistics result = new BPStatistics(); 
		String[] linedata = getBPChartData(start, result);
		String jsHistoryCommand;
		jsHistoryCommand = "DrawChart(@chartStyle, @xLabels, @linesValue, @linesStyle, @assistLine, @heigh, @width);";
		jsHistoryCommand=jsHistoryCommand.replace("@chartStyle", chartStyle);
		jsHistoryCommand=jsHistoryCommand.replace("@xLabels", xlabels);
		jsHistoryCommand=jsHistoryCommand.replace("@linesValue", linedata[0]);
		jsHistoryCommand=jsHistoryCommand.replace("@linesStyle", linesStyle[0]);
		jsHistoryCommand=jsHistoryCommand.replace("@assistLine", assistLines);
		// Height and width are also passed as separate trailing arguments, only in the history
		// call; chartStyle already had its own @heigh and @width resolved, so these replacements
		// touch only the two arguments.
		jsHistoryCommand=jsHistoryCommand.replace("@heigh", ""+height);
		jsHistoryCommand=jsHistoryCommand.replace("@width", ""+width);
		Log.d(TAG, "jsHistoryCommand="+jsHistoryCommand);
		
		String jsTrendCommand;
		jsTrendCommand = "DrawChart(@chartStyle, @xLabels, @linesValue, @linesStyle, @assistLine);";
		jsTrendCommand=jsTrendCommand.replace("@chartStyle", chartStyle);
		jsTrendCommand=jsTrendCommand.replace("@xLabels", xlabels);
		jsTrendCommand=jsTrendCommand.replace("@linesValue", linedata[1]);
		jsTrendCommand=jsTrendCommand.replace("@linesStyle", linesStyle[1]);
		jsTrendCommand=jsTrendCommand.replace("@assistLine", assistLines2);
		
		// The candle command reuses the three-series data and the warning-only lines, styled with
		// linesStyle[2].
		String jsStaticCommand;
		jsStaticCommand = "DrawChart(@chartStyle, @xLabels, @linesValue, @linesStyle, @assistLine);";
		jsStaticCommand=jsStaticCommand.replace("@chartStyle", chartStyle);
		jsStaticCommand=jsStaticCommand.replace("@xLabels", xlabels);
		jsStaticCommand=jsStaticCommand.replace("@linesValue", linedata[2]);
		jsStaticCommand=jsStaticCommand.replace("@linesStyle", linesStyle[2]);
		jsStaticCommand=jsStaticCommand.replace("@assistLine", assistLines2);
		
		String jsDiffCommand;
		// The scatter command has no labels, only the dot list and the shaded areas, with
		// chartStyle1 for the axis titles.
		jsDiffCommand = "DrawChart(@chartStyle, @dotValue, @assistArea);";
		jsDiffCommand=jsDiffCommand.replace("@chartStyle", chartStyle1);
		jsDiffCommand=jsDiffCommand.replace("@dotValue", linedata[3]);
		jsDiffCommand=jsDiffCommand.replace("@assistArea", assistAreas);
		
		// Statistics are inserted as integers; with no readings every value stays 0.
		String values = "{" + 
				"'minSystolic':"+result.minSystolic+", " + 
				"'maxSystolic':"+result.maxSystolic+", " + 
				"'avgSystolic':"+result.avgSystolic+", " + 
				"'minDiatolic':"+result.minDiastolic+", " + 
				"'maxDiatolic':"+result.maxDiastolic+", " + 
				"'avgDiatolic':"+result.avgDiastolic+", " + 
				"'minPulse':"+result.minPulse+", " + 
				"'maxPulse':"+result.maxPulse+", " + 
				"'avgPulse':"+result.avgPulse+"" + 
				"}";
		Log.d(TAG, "values="+values);
		String jsTotalCommand;
		jsTotalCommand = "SetValues(@values);";
		jsTotalCommand=jsTotalCommand.replace("@values",values);
		
		// These defaults serve any other language; the branches below only swap the trend and
		// candle templates, while distribution and statistics always use the same files.
		String htmlScript = getPureHtml("ChartBP.html");
		String htmlTrendScript = getPureHtml("Chart1.html");
		String htmlCandelScript = getPureHtml("Chart2.html");
		String htmlDistributionScript = getPureHtml("Chart3.html");
		String htmlStatisticsScript = getPureHtml("Chart4.html");
		
		final String language = context.getString(R.string.language);
		if ("zh-tw".equals(language)){
			htmlScript = getPureHtml("ChartBP.html");
			htmlTrendScript = getPureHtml("Chart1.html");
			htmlCandelScript = getPureHtml("Chart2.html");
		}else if ("zh-cn".equals(language)){
			htmlScript = getPureHtml("ChartBP.html");
			htmlTrendScript = getPureHtml("Chart1_zh_cn.html");
			htmlCandelScript = getPureHtml("Chart2_zh_cn.html");
		}else if("en-us".equals(language)){
			htmlScript = getPureHtml("ChartBP.html");
			htmlTrendScript = getPureHtml("Chart1_en_us.html");
			htmlCandelScript = getPureHtml("Chart2_en_us.html");
		}		
		
		// Each call is inserted right before the last closing script tag so it sits inside the
		// template's final script block.
		this.historyChartScript = ItriStringUtil.insertAt(htmlScript.lastIndexOf("</script>"), htmlScript, jsHistoryCommand);
		this.trendChartScript = ItriStringUtil.insertAt(htmlTrendScript.lastIndexOf("</script>"), htmlTrendScript, jsTrendCommand);
		this.candleChartScript = ItriStringUtil.insertAt(htmlCandelScript.lastIndexOf("</script>"), htmlCandelScript, jsStaticCommand);
		this.distributionChartScript = ItriStringUtil.insertAt(htmlDistributionScript.lastIndexOf("</script>"), htmlDistributionScript, jsDiffCommand);
		this.statisticChartScript	= ItriStringUtil.insertAt(htmlStatisticsScript.lastIndexOf("</script>"), htmlStatisticsScript, jsTotalCommand);
	}
	/**
	 * Reads a whole asset into a String: the buffer is sized by available() and filled by one
	 * read, then decoded with the platform default charset. Any IOException is printed and yields
	 * an empty string.
	 */
	private String getPureHtml(String name){
		AssetManager assetManager = context.getAssets();
		String fileContent;
		
		try {
			InputStream in = assetManager.open(name);
			
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			
			fileContent = new String(buffer);
		}
		catch (IOException e) {
			e.printStackTrace();
			fileContent = "";
		}
		return fileContent;
	}
	//returns history, trend, candle and distribution chart data
	private String[] getBPChartData(ItriDateTime start, BPStatistics summary){
		
		// Builds systolic, diastolic and pulse series of [x, value, ''] points plus a [diastolic,
		// systolic, color, size] dot list, keeping only the last reading of each run of same-day
		// readings, while the statistics count every reading. Example: systolic 120 and 130 on one
		// day and 140 the next give points 130 and 140, but avgSystolic is (120+130+140)/3 = 130.
		StringBuilder line1 = new StringBuilder("[");
		StringBuilder line2 = new StringBuilder("[");
		StringBuilder line3 = new StringBuilder("[");
		StringBuilder dotValues = new StringBuilder("[");
		// The last piece appended to each builder, kept so a later same-day reading can cut it off
		// again.
		String segment1 = "";
		String segment2 = "";
		String segment3 = "";
		String segmentDot = "";
		
		//filtering data in the same day
		Calendar fetch = Calendar.getInstance();
		Calendar previous = Calendar.getInstance();
		// A far-future day, so the first reading never matches the previous one.
		previous.set(2111, 0, 1);
		
		int count = 0;
		int tcount = 0;
		for (BloodPressureEntity next : entities) {
			//check if in the same day
			fetch.setTime(next.getRecordTime());
			
			if(fetch.get(Calendar.YEAR) == previous.get(Calendar.YEAR)
					&& fetch.get(Calendar.MONTH) == previous.get(Calendar.MONTH)
					&& fetch.get(Calendar.DAY_OF_MONTH) == previous.get(Calendar.DAY_OF_MONTH)){
				// drop the previous entry of the same day
				line1.delete(line1.length()-segment1.length(), line1.length());
				line2.delete(line2.length()-segment2.length(), line2.length());
				line3.delete(line3.length()-segment3.length(), line3.length());
				dotValues.delete(dotValues.length()-segmentDot.length(), dotValues.length());
				// tcount counts kept points; lowering it makes the replacement omit the comma if
				// the removed point was the first, e.g. two readings on the start day leave
				// "[[0.0,130,'']" with no leading comma.
				tcount--;
			}
			
			// count runs over every reading, merged or not, and is the divisor for the averages.
			if(count==0){//record init data
				count++;
				summary.minSystolic=next.getSystolic();
				summary.maxSystolic=next.getSystolic();
				summary.minDiastolic=next.getDiastolic();
				summary.maxDiastolic=next.getDiastolic();
				summary.minPulse=next.getPulse();
				summary.maxPulse=next.getPulse();
			}
			else{
				count++;
				if(next.getSystolic()<summary.minSystolic) summary.minSystolic=next.getSystolic();
				if(next.getSystolic()>summary.maxSystolic) summary.maxSystolic=next.getSystolic();
				if(next.getDiastolic()<summary.minDiastolic) summary.minDiastolic=next.getDiastolic();
				if(next.getDiastolic()>summary.maxDiastolic) summary.maxDiastolic=next.getDiastolic();
				if(next.getPulse()<summary.minPulse) summary.minPulse=next.getPulse();
				if(next.getPulse()>summary.maxPulse) summary.maxPulse=next.getPulse();
			}
			// The avg fields hold running sums until the division after the loop.
			summary.avgSystolic+=next.getSystolic();
			summary.avgDiastolic+=next.getDiastolic();
			summary.avgPulse +=next.getPulse();
				
			// x is the day offset from start computed by getXPosition.
			double position = getXPosition(start, new ItriDateTime(fetch.getTime()));
			String separater = (tcount > 0) ? "," : "";
			segment1 = separater + "[" + position+ "," + next.getSystolic() + ",'']";
			line1.append(segment1);
			segment2 = separater + "[" + position+ "," + next.getDiastolic() + ",'']";
			line2.append(segment2);
			segment3 = separater + "[" + position+ "," + next.getPulse() + ",'']";
			line3.append(segment3);
			// Dots use diastolic as x and systolic as y, with a fixed color and size 4.
			segmentDot = separater + "[" + next.getDiastolic()+ "," + next.getSystolic() + ",'#0A875D', 4]";
			dotValues.append(segmentDot);
			previous.setTime(fetch.getTime());
			tcount++;
		}
		line1.append("]");
		line2.append("]");
		line3.append("]");
		dotValues.append("]");
		
		//calculate averages
		if(count > 0){
			// Integer division truncates, e.g. a systolic sum of 245 over 2 readings gives 122;
			// with no readings the sums stay 0 and no division happens.
			summary.avgSystolic /= count;
			summary.avgDiastolic /= count;
			summary.avgPulse /= count;
		}
		
		final String[] ret = new String[4];
		// ret[0] and ret[2] carry the same three series; ret[1] drops pulse.
		ret[0] = "["+line1 + "," + line2 + "," + line3+"]";
		ret[1] = "["+line1 + "," + line2+"]";
		ret[2] = "["+line1 + "," + line2 + "," + line3+"]";
		ret[3] = dotValues.toString();
		return ret;
	}
	private void setScreenSizeToChartStyle(){
		chartStyle=chartStyle.replace("@width", ""+(width-20));
		chartStyle=chartStyle.replace("@heigh", ""+height);
		
		chartStyle1=chartStyle1.replace("@width", ""+(width-20));
		chartStyle1=chartStyle1.replace("@heigh", ""+height);
	}
	/**
	 * Minutes divided by 1440, then rounded up: records sit at midnight of their day while start
	 * keeps the time of day, so a record of start's day gives 0 and one of the next day 1.
	 */
	private double getXPosition(ItriDateTime start, ItriDateTime position) {
		final long r = ItriDateTimeUtil.diffMinutes(start.getJavaDate(), position.getJavaDate());
		// For example 870 minutes gives 0.604 and rounds up to 1.0, while exactly 1440 stays 1.0.
		return Math.ceil((double) r / (60D * 24D));
	}
	/**
	 * Emits one label per day from start through end inclusive. Days without a label get '', so
	 * the array index lines up with the day positions from getXPosition. lastMonth starts at -1, so
	 * the first labeled day shows MM/dd.
	 */
	private String getDateLabels(ItriDateTime start, ItriDateTime end, LabelMode labelMode) {
		StringBuilder line = new StringBuilder("[");
		int count = 0, lastMonth = -1;
		// Inclusive of end: labels keep coming while start's millisecond time is at or before
		// end's.
		while (start.getJavaDate().getTime() <= end.getJavaDate().getTime()) {
			if (count > 0) {
				line.append(",");
			}
			line.append("'");
			// Day labels every day; Week only days whose getDayOfWeek() is 1; NextDay every second
			// day counted from start; Month only the first of each month, always as MM/dd. Other
			// days keep an empty label.
			switch (labelMode) {
			case Day:
				if (start.getMonth() != lastMonth) {
					line.append(start.toString("MM/dd"));
					lastMonth = start.getMonth();
				} else {
					// Later days in the same month show only the day number.
					line.append(start.toString("dd"));
				}
				break;
			case Week:
				if (start.getDayOfWeek() == 1) {
					if (start.getMonth() != lastMonth) {
						line.append(start.toString("MM/dd"));
						lastMonth = start.getMonth();
					} else {
						line.append(start.toString("dd"));
					}
				}
				break;
			case NextDay:
				if (count % 2 == 0) {
					if (start.getMonth() != lastMonth) {
						line.append(start.toString("MM/dd"));
						lastMonth = start.getMonth();
					} else {
						line.append(start.toString("dd"));
					}
				}
				break;
			case Month:
				if (start.getDayOfMonth() == 1) {
					line.append(start.toString("MM/dd"));
				}
				break;
			}
			line.append("'");

			start = start.addDays(1);
			count++;
		}// scan each day to next

		line.append("]");
		return line.toString();
	}
}
