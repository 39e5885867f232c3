package tw.org.pribeno.www.android.threeheight.entities;

import java.util.Date;

/**
 * One blood sugar point of a chart: its day, value in mg/dL, measure type id and memo.
 */
public class BloodSugarEntity {
	private Date RecordTime;
	private int Consistency;
	private int TypeId;
	private String Memo;

	public Date getRecordTime() {
		return RecordTime;
	}

	public void setRecordTime(Date recordTime) {
		RecordTime = recordTime;
	}

	public int getConsistency() {
		return Consistency;
	}

	public void setConsistency(int consistency) {
		Consistency = consistency;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		TypeId = typeId;
	}

	public void setMemo(String memo) {
		Memo = memo;
	}
}
