/*
 * Holds one blood pressure chart point as six private fields behind accessors, with no checks on
 * the values stored.
 */
package tw.org.pribeno.www.android.threeheight.entities;

import java.util.Date;

/**
 * One blood pressure point of a chart: its day, systolic, diastolic and pulse values, type and
 * memo.
 */
public class BloodPressureEntity {
	/**
	 * The setter keeps the Date reference it is given, so a caller that later changes that Date
	 * also changes this point's day.
	 */
	private Date RecordTime;
	private int Systolic;
	private int Diastolic;
	private int Pulse;
	private int TypeID;
	private String Memo;

	public Date getRecordTime() {
		return RecordTime;
	}

	public void setRecordTime(Date recordTime) {
		RecordTime = recordTime;
	}

	public int getSystolic() {
		return Systolic;
	}

	public void setSystolic(int systolic) {
		Systolic = systolic;
	}

	public int getDiastolic() {
		return Diastolic;
	}

	public void setDiastolic(int diastolic) {
		Diastolic = diastolic;
	}

	public int getPulse() {
		return Pulse;
	}

	public void setPulse(int pulse) {
		Pulse = pulse;
	}

	public void setTypeID(int typeID) {
		TypeID = typeID;
	}

	public void setMemo(String memo) {
		Memo = memo;
	}
}
