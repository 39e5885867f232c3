/*
 * Holds one glucose meter record as plain fields filled one by one through setters: sequence
 * number, data type, time offset, concentration, unit, sample type and location, a
 * context-information flag and twelve sensor status flags. A BaseTime is filled through the public
 * baseTime field. No setter checks or converts its value, and getSequenceNumber is the only
 * getter.
 */
package golden.ble.bean;

/**
 * A glucose meter record: sequence number, base time, concentration with sample type and location,
 * and the sensor status flags.
 */
public class GlucoseData {
    /**
     * Created with the record, so callers can set its parts straight away without making a
     * BaseTime themselves.
     */
    public BaseTime baseTime = new BaseTime();
    private int sequenceNumber;
    private String dataType;
    /**
     * Kept apart from baseTime; nothing here adds the offset to the base time.
     */
    private int timeOffset;
    private float concentration;
    /**
     * typeByte and type, like sampleLocationByte and sampleLocation, are stored side by side and
     * set separately. Neither setter derives the other, so a caller must set both to keep them
     * consistent.
     */
    private int typeByte;
    private String type;
    private int sampleLocationByte;
    private String sampleLocation;
    private String unit;
    /**
     * Every flag field is false until its setter is called, so a record built without setting a
     * flag carries false for it.
     */
    private boolean contextInformationFollows;
    private boolean dEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT;
    private boolean sENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT;
    private boolean sAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT;
    private boolean sTRIP_INSERTION_ERROR;
    private boolean sTRIP_TYPE_INCORRECT_FOR_DEVICE;
    private boolean sENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS;
    private boolean sENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS;
    private boolean sENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT;
    private boolean sENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT;
    private boolean sENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT;
    private boolean gENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR;
    private boolean tIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE;

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * dataType and unit are free text; nothing here restricts their values.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Stored as given, in whatever unit setUnit names; no conversion happens here.
     */
    public void setConcentration(float concentration) {
        this.concentration = concentration;
    }

    public void setTypeByte(int typeByte) {
        this.typeByte = typeByte;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSampleLocationByte(int sampleLocationByte) {
        this.sampleLocationByte = sampleLocationByte;
    }

    public void setSampleLocation(String sampleLocation) {
        this.sampleLocation = sampleLocation;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * A plain boolean, separate from the status flags; setting it changes nothing else in the
     * record.
     */
    public void setContextInformationFollows(boolean contextInformationFollows) {
        this.contextInformationFollows = contextInformationFollows;
    }

    /**
     * Each flag setter's name is its field name with the first letter raised, because the fields
     * keep capitals after their first letter.
     */
    public void setDEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT(boolean dEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT) {
        this.dEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT = dEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT;
    }

    public void setSENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT(boolean sENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT) {
        this.sENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT = sENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT;
    }

    public void setSAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT(boolean sAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT) {
        this.sAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT = sAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT;
    }

    public void setSTRIP_INSERTION_ERROR(boolean sTRIP_INSERTION_ERROR) {
        this.sTRIP_INSERTION_ERROR = sTRIP_INSERTION_ERROR;
    }

    public void setSTRIP_TYPE_INCORRECT_FOR_DEVICE(boolean sTRIP_TYPE_INCORRECT_FOR_DEVICE) {
        this.sTRIP_TYPE_INCORRECT_FOR_DEVICE = sTRIP_TYPE_INCORRECT_FOR_DEVICE;
    }

    public void setSENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS(boolean sENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS) {
        this.sENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS = sENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS;
    }

    public void setSENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS(boolean sENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS) {
        this.sENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS = sENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS;
    }

    public void setSENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT(boolean sENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT) {
        this.sENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT = sENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT;
    }

    public void setSENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT(boolean sENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT) {
        this.sENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT = sENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT;
    }

    public void setSENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT(boolean sENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT) {
        this.sENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT = sENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT;
    }

    public void setGENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR(boolean gENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR) {
        this.gENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR = gENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR;
    }

    /**
     * The last of the twelve status flag setters; each one assigns its own flag and nothing else.
     */
    public void setTIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE(boolean tIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE) {
        this.tIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE = tIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE;
    }

    /** The record's base time as the meter sent it. */
    public static class BaseTime {
        /**
         * Each part is stored as passed, with no range check, so the numbering of a month is
         * whatever the caller used.
         */
        private int year;
        private int month;
        private int day;
        private int hours;
        private int minutes;
        private int seconds;

        /**
         * The setters are independent; a partly filled BaseTime keeps 0 in the parts that are not
         * set.
         */
        public void setYear(int year) {
            this.year = year;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setHours(int hours) {
            this.hours = hours;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }

        public void setSeconds(int seconds) {
            this.seconds = seconds;
        }
    }
}
