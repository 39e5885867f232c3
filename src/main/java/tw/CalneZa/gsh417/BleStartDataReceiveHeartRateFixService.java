/*
 * Splits one batch of 5-minute heart-rate samples from the device into per-day arrays of 288
 * slots, one slot per 5 minutes. The overridden handler turns the batch's start time into a local
 * slot index, then caches and broadcasts the newest valid reading for the view. It then writes the
 * start day's array and, when samples run past midnight, a second array for the next day, both
 * through DatabaseHelper.
 */
package tw.CalneZa.gsh417;

import android.content.Intent;
import android.util.Log;

import com.calrovia.ble.bean.PedometerHeartRateData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;

/**
 * Overrides only the heart-rate handler; sp and isInThreeMonths come from
 * BleStartDataReceiveService.
 */
public class BleStartDataReceiveHeartRateFixService extends BleStartDataReceiveService
{
    private static final String TAG = "BleStartDataReceiveHeartRateFixService";

    @Override
    public void heartRateDataAccess(PedometerHeartRateData heartRateData, SimpleDateFormat sdf, Calendar c, int accMemberID, DatabaseHelper databaseHelper)
    {
        System.out.println("heartRateData=" + heartRateData);

        //01. HeartRate 的 UTC
        long hrUTC = heartRateData.getUtc();
        // A zero UTC means no usable batch, so nothing is cached, broadcast or saved; it is only
        // logged.
        if (hrUTC != 0)
        {
            // getUtc is in seconds, so it is multiplied by 1000 for Date's milliseconds, then
            // formatted in sdf's time zone.
            Date date = new Date(hrUTC * 1000);
            String formatDate = sdf.format(date);
            Log.d("Service", "BleStartDataReceiveHeartRateFixService: HR UTC:" + hrUTC + " to Local Time:" + formatDate);

            //##### start 似乎前面空位置還是要算
            //02. Heart Rate Format
            String time[] = formatDate.split(" ")[1].split(":");
            // Relies on sdf output having a space-separated time part that begins "HH:mm". For
            // example, 13:47 gives slot 13*12 + 47/5 = 156 + 9 = 165.
            int startIndex = Integer.parseInt(time[0]) * 12 + Integer.parseInt(time[1]) / 5;
            List hrList = heartRateData.getHeartRates();
            Log.d("Service", "BleStartDataReceiveHeartRateFixService: BlePedoDataReceiving HR=" + hrList.get(hrList.size() - 1));
            // Samples are 5 minutes apart, so the last one lies (size-1)*300 s after the start;
            // with 200 samples that is 59700 s later.
            long temp = hrUTC + ((long) (hrList.size() - 1)) * 5 * 60;
            Date date2 = new Date(temp * 1000);
            String formatDate2 = sdf.format(date2);

            //03. 前傳給VIEW使用
            String hrTime2 = formatDate2.split(" ")[1].split(":")[0] + ":" + formatDate2.split(" ")[1].split(":")[1];
            String rh = String.valueOf(hrList.get(hrList.size() - 1));
            // Only a real last reading is cached and broadcast; "0", "" and "-1" count as no
            // reading.
            if (!rh.equals("0") && !rh.equals("") && !rh.equals("-1"))
            {
                sp.edit().putString("HeartRate_temp", rh).apply();
                sp.edit().putString("HeartRateTime_temp", hrTime2).apply();

                //HeartRate BroadCast to View
                Intent heartRateIntent = new Intent();
                // setPackage limits delivery to receivers inside this app.
                heartRateIntent.setPackage(getPackageName());
                heartRateIntent.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                heartRateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                heartRateIntent.putExtra("Category", "heartRate");
                heartRateIntent.putExtra("HeartRate", rh);
                heartRateIntent.putExtra("HeartRateTime", hrTime2);
                sendBroadcast(heartRateIntent);
            }

            //04. StringBuilder + DB Save (288長度陣列)
            StringBuilder StepValueArray = new StringBuilder();
            int hrSize = hrList.size();
            Log.d("Service", "BleStartDataReceiveHeartRateFixService: arrayIndex=" + startIndex + " listLength=" + hrSize);
            int k = 0;
            for (int i = 0; i < 24 * 60 / 5; i++)
            {
                if (i < startIndex)// 沒有值的地方補 -1
                {
                    // The first slot starts the builder without a leading comma; later slots get a
                    // comma before their value.
                    if (StepValueArray.length() == 0)
                    {
                        StepValueArray = new StringBuilder("-1");
                        continue;
                    }
                    StepValueArray.append(",");
                    StepValueArray.append(-1);
                } else //把step填入StepValue
                {
                    // The builder is empty here only when startIndex is 0, so the first sample
                    // fills slot 0.
                    if (StepValueArray.length() == 0)
                    {
                        StepValueArray = new StringBuilder(String.valueOf(hrList.get(k)));
                        k++;
                        continue;
                    } else if (k < hrSize)
                    {
                        StepValueArray.append(",");
                        StepValueArray.append(hrList.get(k));
                    } else
                    {
                        StepValueArray.append(",");
                        StepValueArray.append("-1");
                    }
                    k++;
                }
            }
            Log.d("Service", "BleStartDataReceiveHeartRateFixService: heartRateValueArray=" + StepValueArray); //10,10,10,...

            // The record is keyed by the date part of the start time and stamped with the time
            // from c. It is saved only when the inherited isInThreeMonths accepts hrUTC.
            if (isInThreeMonths(hrUTC))
            {
                String currentDateTime = sdf.format(c.getTime());
                HeartRateRecord heartRateRecord = new HeartRateRecord(accMemberID, formatDate.split(" ")[0], StepValueArray.toString(), 0, 1, currentDateTime);
                databaseHelper.addOrUpdateHeartRateRecordTemp(heartRateRecord);
            }

            //====== next day
            int nextStartIndex = 24 * 60 / 5 - startIndex;
            if (nextStartIndex < hrSize)
            {
                // This is the time of the first spilled sample, 123*300 = 36900 s after the start.
                // Only its date part is used, as the next day's key.
                long nextDaySecond = hrUTC + ((long) nextStartIndex) * 5L * 60L;
                Date nextDayDate = new Date(nextDaySecond * 1000);
                String nextDayformatDate = sdf.format(nextDayDate);
                Log.d("Service", "BleStartDataReceiveHeartRateFixService: Next HR UTC:" + nextDaySecond + " to Local Time:" + nextDayformatDate);

                StringBuilder stepValueArrayNextDay = new StringBuilder();
                Log.d("Service", "BleStartDataReceiveHeartRateFixService: arrayIndex=" + startIndex + " listLength=" + hrSize);
                // The next-day array has no leading -1 padding, because slot 0 takes list index
                // nextStartIndex. With 77 spilled samples, slots 0 to 76 hold values and the rest
                // hold -1.
                int k2 = nextStartIndex;
                for (int i2 = 0; i2 < 24 * 60 / 5; i2++)
                {
                    if (stepValueArrayNextDay.length() == 0)
                    {
                        stepValueArrayNextDay = new StringBuilder(String.valueOf(hrList.get(k2)));
                        k2++;
                        continue;
                    } else if (k2 < hrSize)
                    {
                        stepValueArrayNextDay.append(",");
                        stepValueArrayNextDay.append(hrList.get(k2));
                    } else
                    {
                        stepValueArrayNextDay.append(",");
                        stepValueArrayNextDay.append(-1);
                    }
                    k2++;
                }
                Log.d("Service", "BleStartDataReceiveHeartRateFixService: Next heartRateValueArray=" + stepValueArrayNextDay); //10,10,10,...

                // The save check uses hrUTC, the start-day time, and not nextDaySecond.
                if (isInThreeMonths(hrUTC))
                {
                    String currentDateTime = sdf.format(c.getTime());
                    HeartRateRecord heartRateRecord = new HeartRateRecord(accMemberID, nextDayformatDate.split(" ")[0], stepValueArrayNextDay.toString(), 0, 1, currentDateTime);
                    databaseHelper.addOrUpdateHeartRateRecordTemp(heartRateRecord);
                }
            }
            //====== next day
            //##### end 似乎前面空位置還是要算

        } else
        {
            Log.d("Service", "BleStartDataReceiveHeartRateFixService: HR UTC = 0");
        }
    }
}
