/*
 * Holds minimum, maximum and average systolic, diastolic and pulse values as plain int fields; the
 * chart generator fills one instance while scanning readings, using the avg fields as running sums
 * before dividing.
 */
package tw.org.pribeno.www.android.threeheight.businesslogics;

public final class BPStatistics {
	public int maxSystolic;
	public int avgSystolic;
	public int minSystolic;
	public int maxPulse;
	public int avgPulse;
	public int minPulse;
	public int maxDiastolic;
	public int avgDiastolic;
	public int minDiastolic;
	/**
	 * Copies all nine fields into a new instance without calling super.clone, so no Cloneable
	 * support is needed.
	 */
	@Override
	public BPStatistics clone(){
		BPStatistics clone = new BPStatistics();
		clone.minSystolic = this.minSystolic;
		clone.maxSystolic = this.maxSystolic;
		clone.avgSystolic = this.avgSystolic;
		clone.minDiastolic = this.minDiastolic;
		clone.maxDiastolic = this.maxDiastolic;
		clone.avgDiastolic = this.avgDiastolic;
		clone.minPulse = this.minPulse; 
		clone.maxPulse = this.maxPulse;
		clone.avgPulse = this.avgPulse;
		return clone;
	}
}
