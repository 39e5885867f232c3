package tw.com.meldarix.wghserieslibrary.entity;

import com.meldarix.temperature.database.TemperatureRecordDataEntity;

/**
 * One row of the TemperatureRecord table as TemperatureDao and the temperature screens see it.
 * It is the same record as the temperature module's TemperatureRecordDataEntity.
 */
public class TemperatureRecord extends TemperatureRecordDataEntity {

	public TemperatureRecord() {
		super();
	}
}
