/*
 * Loads the current user's blood glucose records of one measurement type over a window of one to
 * three months ending today and maps each one to a BloodSugarEntity. getDateBloodSugars calls
 * getLinesVales, which takes the start from getStartDate, formats both ends as yyyy/MM/dd and
 * queries the DAO with the type id. Unlike the blood pressure loaders, every returned record is
 * kept, with no per-day filtering.
 */
package tw.org.pribeno.www.android.threeheight.entities;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.org.pribeno.www.android.utils.ItriDateTimeUtil;

public class BloodSugarEntityManager2 {

    // Enum Data Type:
    public enum ActionMode {
        MONTH_MODE,
        TWO_MONTH_MODE,
        THREE_MONTH_MODE}

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private final UserInfo userInfo;

    public BloodSugarEntityManager2(UserInfo user) {
        userInfo = user;
    }


    /**
     * Each entity's type comes from the record's measurement period index, not from typeId; a
     * ParseException stops the loop but keeps entities already added, while a non-numeric GLU
     * throws NumberFormatException out of the method.
     */
    public List<BloodSugarEntity> getDateBloodSugars(BloodSugarEntityManager2.ActionMode actionMode, final String typeId) {
        List<BloodSugarEntity> bsEntities = new ArrayList<>();
        try {
            BloodGlucoseData[] bgdata = getLinesVales(actionMode, typeId);

            if (bgdata != null) {

                for (BloodGlucoseData bgd : bgdata) {

                    BloodSugarEntity bse = new BloodSugarEntity();

                    bse.setRecordTime(ItriDateTimeUtil.convertFrom(bgd.getDate().substring(0, 10)));
                    bse.setConsistency(Integer.parseInt(bgd.getGLU()));
                    bse.setTypeId(bgd.getMeasurePeriodIndex());
                    bse.setMemo(bgd.getRemark());

                    bsEntities.add(bse);
                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bsEntities;
    }


    /**
     * Month subtraction clamps the day to the length of the target month.
     */
    private Calendar getStartDate(ActionMode actionMode) {

        Calendar calendar =   Calendar.getInstance();

        switch(actionMode) {
            case MONTH_MODE:
                calendar.add(Calendar.MONTH, -1);
                break;

            case TWO_MONTH_MODE:
                calendar.add(Calendar.MONTH, -2);
                break;

            case THREE_MONTH_MODE:
                calendar.add(Calendar.MONTH, -3);
                break;
        }

        // return
        return calendar;
    }



    /**
     * typeId must not be null, since it is compared with equals; the DAO result may be null, which
     * getDateBloodSugars checks.
     */
    public BloodGlucoseData[] getLinesVales(ActionMode actionMode, final String typeId) {

        Log.i("BloodSugarEntityManager", actionMode.toString());

        // get today date, it treat as end date
        Calendar endCalendar =   Calendar.getInstance();

        // according the mode get start date
        Calendar startCalendar = getStartDate(actionMode);

        // get start and end date string
        String startDate = dateFormat.format(startCalendar.getTime());
        String endDate = dateFormat.format(endCalendar.getTime());

        // Only the type id "13" sets the extra flag passed to the DAO; every other id passes
        // false.
        boolean emptyCheck = typeId.equals("13") ? true : false;
        BloodGlucoseData[]bloodDelicacyRecords = DatabaseProvider.getInstance().getBloodGlucoseDao()
                .getBloodGlucoseRecordByIntervalTimeByTypeId(userInfo.getUserId(), typeId, emptyCheck, startDate, endDate );

        return bloodDelicacyRecords;
    }
}
