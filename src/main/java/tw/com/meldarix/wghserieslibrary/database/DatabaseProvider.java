/*
 * Holds one process-wide set of DAOs built around a single DatabaseHelper. The SMS, weight, blood
 * pressure and glucose DAOs share that helper, while the temperature and wristband DAOs each get
 * their own database object made from the context. getInstance(Context) builds the set on its
 * first call, and later calls ignore their context. getInstance() returns null until that first
 * call has happened.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.Context;

/**
 * Wgh Database Manager
 * <p>
 * Create Database every table instance
 * <p>
 * Must Call getInstance(context) to create database
 * <p>
 */
public class DatabaseProvider {

    private final DatabaseHelper databaseHelper;
    private final SMSDao smsDao;
    private final WeightRecordDao weightRecordDao;
    private final BloodPressureDao bloodPressureDao;
    private final BloodGlucoseDao bloodGlucoseDao;
    private final TemperatureDao temperatureDao;
    private final WristbandDao wristbandDao;

    /**
     * Written only inside the class-locked getInstance(Context); it is never reset once built.
     */
    private static DatabaseProvider INSTANCE;

    private DatabaseProvider(Context context) {
        this.databaseHelper = new DatabaseHelper(context);
        this.smsDao = new SMSDao(databaseHelper);
        this.weightRecordDao = new WeightRecordDao(databaseHelper);
        this.bloodPressureDao = new BloodPressureDao(databaseHelper);
        this.bloodGlucoseDao = new BloodGlucoseDao(databaseHelper);
        this.temperatureDao = new TemperatureDao(new TemperatureDatabase(context));
        this.wristbandDao = new WristbandDao(new WristbandDatabase(context));
    }

    /**
     * Only the first call's context is used to build the helper and databases.
     */
    public static synchronized DatabaseProvider getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DatabaseProvider(context);
        }

        return INSTANCE;
    }

    /**
     * No lock is taken and nothing is created here, so the result is null before
     * getInstance(Context) has run.
     */
    public static DatabaseProvider getInstance() {
        return INSTANCE;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public SMSDao getSmsDao() {
        return smsDao;
    }

    public WeightRecordDao getWeightRecordDao() {
        return weightRecordDao;
    }

    public BloodPressureDao getBloodPressureDao() {
        return bloodPressureDao;
    }

    public BloodGlucoseDao getBloodGlucoseDao() {
        return bloodGlucoseDao;
    }

    public TemperatureDao getTemperatureDao() {
        return temperatureDao;
    }

    public WristbandDao getWristbandDao() {
        return wristbandDao;
    }
}
