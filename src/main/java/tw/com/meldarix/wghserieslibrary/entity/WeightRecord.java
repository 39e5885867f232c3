/*
 * Holds one body-measurement record (weight, body fat, bone, muscle, water, impedance, metabolism
 * and related readings) with every reading kept as a String, plus ids, a device MAC address and
 * status text. It implements Android's Parcelable so a record can travel between components:
 * writeToParcel writes the fields in a fixed order and the Parcel constructor reads them back in
 * that same order, with CREATOR connecting the two. The other constructors fill only part of the
 * fields, and setters cover the rest.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WeightRecord implements Parcelable{
	/**
	 * No field-taking constructor sets this, so it stays 0 unless setRecordId runs or the record
	 * is rebuilt from a Parcel.
	 */
	private int recordId;
	private int userId;
	/**
	 * The constructors set either userId or userName, never both: a record built with a name keeps
	 * userId at 0, and one built with an id keeps userName null.
	 */
	private String userName;
	private String date;
	private String weight;
	private String bodyFat;
	private String waistLine;
	private String buttock;
	private String bone;
	private String muscle;
	private String water;
	private String impedance;
	private int updateFlag;
	private String serverId;
	private String visceralFatLevel;
	private String basalMetabolism;
	private String autoMeasure;
	private String macAddress;
	private String lastUpdate;
	private String status;
	private String protein;

	/**
	 * None of the field-taking constructors set physicalAge, deviceType, metabolismPower,
	 * muscleRate, bodyFatWeight or bmi; they stay null until their setters run or a Parcel
	 * supplies them.
	 */
	private String physicalAge;
	private String deviceType;
	private String metabolismPower;
	private String muscleRate;
	private String bodyFatWeight;
	private String bmi;
	/**
	 * Leaves every String field null and both int ids and updateFlag at 0, for callers that fill
	 * the record through setters.
	 */
	public WeightRecord(){
		
	}
	/**
	 * The parameter order is not the field order: serverId comes before impedance, and
	 * basalMetabolism before visceralFatLevel. Positional callers must follow this signature, or
	 * the two values of each pair are silently swapped, since all are Strings.
	 */
	public WeightRecord(int userId,String date,String weight,String bodyFat,String waistLine,String buttock,
			String bone,String muscle,String water,int updateFlag,String serverId,String impedance,
			String basalMetabolism,String visceralFatLevel,String status,String autoMeasure,String macAddress,
			String lastUpdate,String protein){
		this.userId = userId;
		this.date = date;
		this.weight = weight;
		this.bodyFat = bodyFat;
		this.waistLine = waistLine;
		this.buttock = buttock;
		this.bone = bone;
		this.muscle = muscle;
		this.water = water;
		this.updateFlag = updateFlag;
		this.serverId = serverId;
		this.impedance = impedance;
		this.basalMetabolism = basalMetabolism;
		this.visceralFatLevel = visceralFatLevel;
		this.status = status;
		this.autoMeasure = autoMeasure;
		this.macAddress = macAddress;
		this.lastUpdate = lastUpdate;
		this.protein = protein;
	}

	/**
	 * Same argument list and order as the id-based constructor, but names the user by userName, so
	 * userId remains 0.
	 */
	public WeightRecord(String userName,String date,String weight,String bodyFat,String waistLine,String buttock,
						String bone,String muscle,String water,int updateFlag,String serverId,String impedance,
						String basalMetabolism,String visceralFatLevel,String status,String autoMeasure,String macAddress,
						String lastUpdate,String protein){
		this.userName = userName;
		this.date = date;
		this.weight = weight;
		this.bodyFat = bodyFat;
		this.waistLine = waistLine;
		this.buttock = buttock;
		this.bone = bone;
		this.muscle = muscle;
		this.water = water;
		this.updateFlag = updateFlag;
		this.serverId = serverId;
		this.impedance = impedance;
		this.basalMetabolism = basalMetabolism;
		this.visceralFatLevel = visceralFatLevel;
		this.status = status;
		this.autoMeasure = autoMeasure;
		this.macAddress = macAddress;
		this.lastUpdate = lastUpdate;
		this.protein = protein;
	}

	/**
	 * Same as the previous constructor without the trailing protein argument, so protein stays
	 * null.
	 */
	public WeightRecord(String userName,String date,String weight,String bodyFat,String waistLine,String buttock,
						String bone,String muscle,String water,int updateFlag,String serverId,String impedance,
						String basalMetabolism,String visceralFatLevel,String status,String autoMeasure,String macAddress,
						String lastUpdate){
		this.userName = userName;
		this.date = date;
		this.weight = weight;
		this.bodyFat = bodyFat;
		this.waistLine = waistLine;
		this.buttock = buttock;
		this.bone = bone;
		this.muscle = muscle;
		this.water = water;
		this.updateFlag = updateFlag;
		this.serverId = serverId;
		this.impedance = impedance;
		this.basalMetabolism = basalMetabolism;
		this.visceralFatLevel = visceralFatLevel;
		this.status = status;
		this.autoMeasure = autoMeasure;
		this.macAddress = macAddress;
		this.lastUpdate = lastUpdate;
	}
	/**
	 * Reads two ints (recordId, userId), then Strings, with the updateFlag int after water, in
	 * exactly the order writeToParcel writes them. Parcel values are positional, so a field added
	 * or moved on one side must be added or moved at the same spot on the other, or every later
	 * field reads the wrong value.
	 */
	public WeightRecord(Parcel in) {
		this.recordId = in.readInt();
		this.userId = in.readInt();
		this.userName = in.readString();
		this.date = in.readString();
		this.weight = in.readString();
		this.bodyFat =in.readString();
		this.waistLine = in.readString();
		this.buttock = in.readString();
		this.bone = in.readString();
		this.muscle =in.readString();
		this.water = in.readString();
		this.updateFlag = in.readInt();
		this.impedance = in.readString();
		this.serverId = in.readString();
		this.visceralFatLevel =in.readString();
		this.basalMetabolism = in.readString();
		this.autoMeasure =in.readString();
		this.macAddress = in.readString();
		this.lastUpdate =in.readString();
		this.status =in.readString();
		this.protein =in.readString();
		this.physicalAge = in.readString();
		this.deviceType = in.readString();
		this.metabolismPower = in.readString();
		this.muscleRate = in.readString();
		this.bodyFatWeight = in.readString();
		this.bmi = in.readString();
	}


	/**
	 * Returns 0 because the parcel carries only ints and Strings and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the contract with the Parcel constructor. For example, impedance is
	 * written before serverId here, unlike the constructor parameters, and the reader expects that
	 * same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(this.recordId);
		dest.writeInt(this.userId);
		dest.writeString(this.userName);
		dest.writeString(this.date);
		dest.writeString(this.weight);
		dest.writeString(this.bodyFat);
		dest.writeString(this.waistLine);
		dest.writeString(this.buttock);
		dest.writeString(this.bone);
		dest.writeString(this.muscle);
		dest.writeString(this.water);
		dest.writeInt(this.updateFlag);
		dest.writeString(this.impedance);
		dest.writeString(this.serverId);
		dest.writeString(this.visceralFatLevel);
		dest.writeString(this.basalMetabolism);
		dest.writeString(this.autoMeasure);
		dest.writeString(this.macAddress);
		dest.writeString(this.lastUpdate);
		dest.writeString(this.status);
		dest.writeString(this.protein);
		dest.writeString(this.physicalAge);
		dest.writeString(this.deviceType);
		dest.writeString(this.metabolismPower);
		dest.writeString(this.muscleRate);
		dest.writeString(this.bodyFatWeight);
		dest.writeString(this.bmi);
	}
	
	/**
	 * Android looks up this static field by name to rebuild records. createFromParcel hands the
	 * parcel to the Parcel constructor, and newArray only allocates an array of nulls of the
	 * requested size.
	 */
	public static final Parcelable.Creator<WeightRecord> CREATOR = new Creator<WeightRecord>() {
		
		public WeightRecord[] newArray(int size) {
			return new WeightRecord[size];
		}
		
		public WeightRecord createFromParcel(Parcel source) {
			return new WeightRecord(source);
		}
	};
	
	public int getRecordId() {
		return recordId;
	}
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getBodyFat() {
		return bodyFat;
	}
	public void setBodyFat(String bodyFat) {
		this.bodyFat = bodyFat;
	}
	public String getWaistLine() {
		return waistLine;
	}
	public void setWaistLine(String waistLine) {
		this.waistLine = waistLine;
	}
	public String getButtock() {
		return buttock;
	}
	public void setButtock(String buttock) {
		this.buttock = buttock;
	}
	public String getBone() {
		return bone;
	}
	public void setBone(String bone) {
		this.bone = bone;
	}
	public String getMuscle() {
		return muscle;
	}
	public void setMuscle(String muscle) {
		this.muscle = muscle;
	}
	public String getWater() {
		return water;
	}
	public void setWater(String water) {
		this.water = water;
	}
	public int getUpdateFlag() {
		return updateFlag;
	}
	public void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}
	public String getServerID() {
		return serverId;
	}
	public void setServerID(String serverId) {
		this.serverId = serverId;
	}
	public String getImpedance() {
		return impedance;
	}
	public void setImpedance(String impedance) {
		this.impedance = impedance;
	}
	public String getBasalMetabolism(){
		return this.basalMetabolism;
	}
	public void setBasalMetabolism(String basalMetabolism){
		this.basalMetabolism = basalMetabolism;
	}
	public String getVisceralFatLevel(){
		return this.visceralFatLevel;
	}
	public void setVisceralFatLevel(String visceralFatLevel){
		this.visceralFatLevel = visceralFatLevel;
	}

	public String getAutoMeasure() {
		return autoMeasure;
	}

	public void setAutoMeasure(String autoMeasure) {
		this.autoMeasure = autoMeasure;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	public String getProtein() {
		return protein;
	}

	public void setProtein(String protein) {
		this.protein = protein;
	}

	public String getPhysicalAge(){
		return this.physicalAge;
	}
	public void setPhysicalAge(String physicalAge){
		this.physicalAge = physicalAge;
	}
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getMetabolismPower() {
		return metabolismPower;
	}

	public void setMetabolismPower(String metabolismPower) {
		this.metabolismPower = metabolismPower;
	}

	public String getMuscleRate(){
		return this.muscleRate;
	}
	public void setMuscleRate(String muscleRate) {
		this.muscleRate = muscleRate;
	}

	public String getBodyFatWeight(){
		return this.bodyFatWeight;
	}

	public void setBodyFatWeight(String bodyFatWeight) {
		this.bodyFatWeight = bodyFatWeight;
	}

	public String getBMI(){
		return this.bmi;
	}

	public void setBMI(String bmi) {
		this.bmi = bmi;
	}

	/**
	 * Prints every field, quoting the String ones, so a record with weight "65.2" and no bmi shows
	 * weight='65.2' and bmi='null'.
	 */
	@Override
	public String toString() {
		return "WeightRecord{" +
				"recordId=" + recordId +
				", userId=" + userId +
				", userName='" + userName + '\'' +
				", date='" + date + '\'' +
				", weight='" + weight + '\'' +
				", bodyFat='" + bodyFat + '\'' +
				", waistLine='" + waistLine + '\'' +
				", buttock='" + buttock + '\'' +
				", bone='" + bone + '\'' +
				", muscle='" + muscle + '\'' +
				", water='" + water + '\'' +
				", updateFlag=" + updateFlag +
				", impedance='" + impedance + '\'' +
				", serverId='" + serverId + '\'' +
				", visceralFatLevel='" + visceralFatLevel + '\'' +
				", basalMetabolism='" + basalMetabolism + '\'' +
				", autoMeasure='" + autoMeasure + '\'' +
				", macAddress='" + macAddress + '\'' +
				", lastUpdate='" + lastUpdate + '\'' +
				", status='" + status + '\'' +
				", protein='" + protein + '\'' +
				", physicalAge='" + physicalAge + '\'' +
				", deviceType='" + deviceType + '\'' +
				", metabolismPower='" + metabolismPower + '\'' +
				", muscleRate='" + muscleRate + '\'' +
				", bodyFatWeight='" + bodyFatWeight + '\'' +
				", bmi='" + bmi + '\'' +
				'}';
	}
}
