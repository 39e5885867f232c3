/*
 * Loads the current user's blood pressure records for a window ending today and turns them into
 * BloodPressureEntity lists. getStartDate picks the window start from an ActionMode, getLinesVales
 * formats both ends as yyyy/MM/dd strings and queries the DAO, and each get*BloodPressures method
 * walks the returned array, keeping at most one entity per run of same-day records, always with
 * type 0. The four loaders differ only in the mode they pass, and each of them overwrites the
 * shared entity field.
 */
package tw.org.pribeno.www.android.threeheight.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.org.pribeno.www.android.utils.ItriDateTimeUtil;

public class BloodPressureEntityManager {
    /**
     * Window lengths: seven days, fourteen days, one month and three months, each ending today.
     */
    public enum ActionMode { WEEK_MODE, DOUBLE_WEEK_MODE, MONTH_MODE, DOUBLE_MONTH_MODE}
    // Member Fields
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Holds the last entity built by any loader; the returned lists keep their own references, so
     * overwriting it does not change them.
     */
    private BloodPressureEntity entity;
    /**
     * Supplies the user id for every query; a null user makes getLinesVales throw
     * NullPointerException.
     */
    protected UserInfo userinfo;
    // Constructors
    public BloodPressureEntityManager(UserInfo userinfo) {
        this.userinfo = userinfo;
    }

    /**
     * Starts from the current moment in the default time zone, so the time of day is kept here and
     * only dropped when getLinesVales formats the date.
     */
    private Calendar getStartDate(ActionMode actionMode) {
        Calendar calendar =   Calendar.getInstance();

        switch(actionMode) {
            case WEEK_MODE:
                // minus 6 day is 7 days
                calendar.add(Calendar.DATE, -6);
                break;

            case DOUBLE_WEEK_MODE:
                // minus 13 day is 14 days
                calendar.add(Calendar.DATE, -13);
                break;

            case MONTH_MODE:
                // Calendar clamps the day, so going back a month from the 31st into a 30-day month
                // lands on the 30th.
                calendar.add(Calendar.MONTH, -1);
                break;

            case DOUBLE_MONTH_MODE:
                // Goes back three months; get3mBloodPressures is the loader that passes this mode.
                calendar.add(Calendar.MONTH, -3);
                break;
        }

        return calendar;
    }

    /**
     * Both ends are cut to yyyy/MM/dd strings, so time of day plays no part; the DAO may return
     * null, which every caller turns into an empty list.
     */
    public  BloodPressureData[] getLinesVales(ActionMode actionMode) {

        // get today date, it treat as end date
        Calendar endCalendar =   Calendar.getInstance();

        // according the mode get start date
        Calendar startCalendar = getStartDate(actionMode);

        // get start and end date string
        String startDate = dateFormat.format(startCalendar.getTime());
        String endDate = dateFormat.format(endCalendar.getTime());


        BloodPressureData[] bloodpressureRecords = DatabaseProvider.getInstance().getBloodPressureDao()
                .getBloodPressureRecordByIntervalTime(userinfo.getUserId(), startDate, endDate);

        return bloodpressureRecords;
    }
    public List<BloodPressureEntity> get7dBloodPressures()
    {
        List<BloodPressureEntity> listbp =new ArrayList<BloodPressureEntity>();
        try {
        BloodPressureData[] viewResults=getLinesVales(ActionMode.WEEK_MODE);
        if(viewResults==null) return listbp;
        // The empty string marks that no day has been seen yet; a real date prefix is ten
        // characters, so the first record always passes the test.
        String olddate="";
            for (BloodPressureData ren : viewResults) {
                // Takes the yyyy/MM/dd prefix; a date string shorter than ten characters throws
                // StringIndexOutOfBoundsException, which is not caught here.
                String nowdate = ren.getDate().substring(0,10);

                        // keep only the first record of each day
                        if(olddate.equalsIgnoreCase("") ||
                                (!olddate.equalsIgnoreCase("") && !olddate.equalsIgnoreCase(nowdate)))
                        {
                            // Only a change from the previous record's day counts, so a day
                            // collapses to one entry only when its records are adjacent in the
                            // array; days A, A, B, A yield three entries.
                            olddate = nowdate;
                            entity = new BloodPressureEntity();

                            // convertFrom gives midnight of that day, so the entity keeps no time
                            // of day.
                            entity.setRecordTime(ItriDateTimeUtil.convertFrom(nowdate));
                            // A non-numeric SBP, DBP or pulse throws NumberFormatException, which
                            // escapes the method.
                            entity.setSystolic(Integer.parseInt(ren.getSBP()));
                            entity.setDiastolic(Integer.parseInt(ren.getDBP()));
                            entity.setPulse(Integer.parseInt(ren.getPulse()));
                            // Type 0 is fixed for every entity built from these records.
                            entity.setTypeID(0);
                            entity.setMemo(ren.getRemark());
                            listbp.add(entity);
                        }

                }
        } catch (ParseException e) {
            // A ParseException from convertFrom ends the loop; entities added before it are still
            // returned.
            e.printStackTrace();
        }
        return listbp;
    }
    /**
     * Same walk as get7dBloodPressures, over a fourteen-day window.
     */
    public List<BloodPressureEntity> get14dBloodPressures()
    {
        List<BloodPressureEntity> listbp =new ArrayList<BloodPressureEntity>();
        try {
            BloodPressureData[] viewResults=getLinesVales(ActionMode.DOUBLE_WEEK_MODE);
            if(viewResults==null) return listbp;
            String olddate="";
            for (BloodPressureData ren : viewResults) {
                String nowdate = ren.getDate().substring(0,10);

                if(olddate.equalsIgnoreCase("") ||
                        (!olddate.equalsIgnoreCase("") && !olddate.equalsIgnoreCase(nowdate)))
                {
                    olddate = nowdate;
                    entity = new BloodPressureEntity();

                    // Reparses the record's date instead of reusing nowdate; the value is the
                    // same.
                    entity.setRecordTime(ItriDateTimeUtil.convertFrom(ren.getDate().substring(0,10)));
                    entity.setSystolic(Integer.parseInt(ren.getSBP()));
                    entity.setDiastolic(Integer.parseInt(ren.getDBP()));
                    entity.setPulse(Integer.parseInt(ren.getPulse()));
                    entity.setTypeID(0);
                    entity.setMemo(ren.getRemark());
                    listbp.add(entity);
                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return listbp;
    }
    /**
     * Same walk as get7dBloodPressures, over the last calendar month.
     */
    public List<BloodPressureEntity> get1mBloodPressures()
    {
        List<BloodPressureEntity> listbp =new ArrayList<BloodPressureEntity>();
        try {
            BloodPressureData[] viewResults=getLinesVales(ActionMode.MONTH_MODE);
            if(viewResults==null) return listbp;
            String olddate="";
            for (BloodPressureData ren :viewResults) {
                String nowdate = ren.getDate().substring(0,10);

                if(olddate.equalsIgnoreCase("") ||
                        (!olddate.equalsIgnoreCase("") && !olddate.equalsIgnoreCase(nowdate)))
                {
                    olddate = nowdate;
                    entity = new BloodPressureEntity();

                    entity.setRecordTime(ItriDateTimeUtil.convertFrom(ren.getDate().substring(0,10)));
                    entity.setSystolic(Integer.parseInt(ren.getSBP()));
                    entity.setDiastolic(Integer.parseInt(ren.getDBP()));
                    entity.setPulse(Integer.parseInt(ren.getPulse()));
                    entity.setTypeID(0);
                    entity.setMemo(ren.getRemark());
                    listbp.add(entity);
                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return listbp;
    }
    /**
     * Same walk as get7dBloodPressures, over the last three calendar months.
     */
    public List<BloodPressureEntity> get3mBloodPressures()
    {
        List<BloodPressureEntity> listbp =new ArrayList<BloodPressureEntity>();
        try {
            BloodPressureData[] viewResults=getLinesVales(ActionMode.DOUBLE_MONTH_MODE);
            if(viewResults==null) return listbp;
            String olddate="";
            for (BloodPressureData ren : viewResults) {
                String nowdate = ren.getDate().substring(0,10);

                if(olddate.equalsIgnoreCase("") ||
                        (!olddate.equalsIgnoreCase("") && !olddate.equalsIgnoreCase(nowdate)))
                {
                    olddate = nowdate;
                    entity = new BloodPressureEntity();

                    entity.setRecordTime(ItriDateTimeUtil.convertFrom(ren.getDate().substring(0,10)));
                    entity.setSystolic(Integer.parseInt(ren.getSBP()));
                    entity.setDiastolic(Integer.parseInt(ren.getDBP()));
                    entity.setPulse(Integer.parseInt(ren.getPulse()));
                    entity.setTypeID(0);
                    entity.setMemo(ren.getRemark());
                    listbp.add(entity);
                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return listbp;
    }
}
