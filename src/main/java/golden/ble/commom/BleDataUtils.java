/*
 * Decodes binary measurement packets from scales, blood-pressure and glucose meters, height gauges
 * and pedometers into bean objects, and encodes numbers and the current time back into
 * little-endian byte arrays. It also estimates body-composition figures from weight, height, age
 * and impedance, and turns pedometer records into hourly or daily step summaries and five-minute
 * sleep and activity slots. Each packet parser reads a flags byte first and advances one cursor
 * through only the optional fields whose bits are set, so field positions follow the flag bit
 * order. Timestamps travel as seconds past a fixed base instant in the Asia/Shanghai zone and come
 * back as "yyyy-MM-dd HH:mm:ss" strings, which the grouping code reparses in the default zone. The
 * summary builders selection-sort their input, emptying the caller's list, and the sleep and
 * activity builders also keep only records stamped at the last second of a five-minute slot and
 * fill missing slots with copies before converting.
 */
package golden.ble.commom;

import golden.ble.bean.BloodPressureData;
import golden.ble.bean.GlucoseData;
import golden.ble.bean.HeightData;
import golden.ble.bean.PedometerData;
import golden.ble.bean.SleepAndExerciseInfo;
import golden.ble.bean.SleepInfoDetail;
import golden.ble.bean.StepInfo;
import golden.ble.bean.WeightData;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * All methods are static and the class holds no fields. The raw List parameters must hold
 * PedometerData or SleepAndExerciseInfo objects, since elements are cast one by one; a list of
 * anything else fails with ClassCastException.
 */
public class BleDataUtils {

    /**
     * 根据记录，合理筛选
     */
    private static List selectActiveRecords(List datas) {
        // Keeps records with sleep status 0, in input order. selectSleepRecords keeps every other
        // status, so the two split a list without overlap.
        List list = new ArrayList();

        // 筛选非睡眠数据
        for (int i = 0; i < datas.size(); i++) {
            if (((PedometerData) datas.get(i)).getSleepStatus() == 0) {
                list.add((PedometerData) datas.get(i));
            }
        }
        return list;
    }

    /**
     * 体成分算法：计算体脂率
     */
    public static double estimateBodyComposition(double resistance_1, double weight, double height, int age, int gender, double resistance_2, int calType) {
        // Returns 0 when either resistance, the weight, the height or the age is zero, or when
        // gender is neither 0 nor 1. calType 0 runs the tiered formula below; any other value runs
        // the simpler linear one.
        double body_mass = 0;
        if (resistance_1 != 0 && weight != 0 && height != 0 && age != 0 && resistance_2 != 0) {
            // Inputs are rounded half-up to one decimal before use, so 500.04 becomes 500.0 and
            // 60.25 becomes 60.3.
            resistance_1 = new BigDecimal(resistance_1).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            weight = new BigDecimal(weight).setScale(1, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
            height = new BigDecimal(height).setScale(1, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            // BMI is weight over height squared, rounded to one decimal: weight 60 and height 1.7
            // give 60 / 2.89 = 20.76, kept as 20.8. The tiers 18 and 25 below compare against this
            // rounded value.
            BigDecimal bmi = new BigDecimal(weight / (height * height));
            bmi = bmi.setScale(1, BigDecimal.ROUND_HALF_UP);
            double BMI = bmi.doubleValue();

            if (calType == 0) {
                double low_impedance = 0;
                // Rz is chosen by sex, BMI tier and resistance_2 band. The bands are half-open and
                // cover everything below 860, so each such value falls in exactly one band.
                // Example: a woman with BMI 20.8 and resistance_2 500 falls in [430, 580), giving
                // Rz 2. At 860 and above Rz stays 0 because the fixed term below is used instead.
                double Rz = 0;// 阻抗项权重级距

                if (gender == 0) {// 女性
                    if (BMI < 18) {
                        if (resistance_2 < 550) {
                            Rz = 1.5;
                        }
                        if (resistance_2 >= 550 && resistance_2 < 600) {
                            Rz = 2;
                        }
                        if (resistance_2 >= 600 && resistance_2 < 860) {
                            Rz = 2.3;
                        }
                    }
                    if (BMI >= 18 && BMI < 25) {
                        if (resistance_2 < 430) {
                            Rz = 1.5;
                        }
                        if (resistance_2 >= 430 && resistance_2 < 580) {
                            Rz = 2;
                        }
                        if (resistance_2 >= 580 && resistance_2 < 860) {
                            Rz = 2.3;
                        }
                    }
                    if (BMI >= 25) {
                        if (resistance_2 < 400) {
                            Rz = 1.5;
                        }
                        if (resistance_2 >= 400 && resistance_2 < 500) {
                            Rz = 2;
                        }
                        if (resistance_2 >= 500 && resistance_2 < 860) {
                            Rz = 2.3;
                        }
                    }
                } else if (gender == 1) {// 男性
                    if (BMI < 18) {
                        if (resistance_2 < 500) {
                            Rz = 1.5;
                        }
                        if (resistance_2 >= 500 && resistance_2 < 700) {
                            Rz = 2;
                        }
                        if (resistance_2 >= 700 && resistance_2 < 860) {
                            Rz = 2.3;
                        }
                    }
                    if (BMI >= 18 && BMI < 25) {
                        if (resistance_2 < 480) {
                            Rz = 1.5;
                        }
                        if (resistance_2 >= 480 && resistance_2 < 650) {
                            Rz = 2;
                        }
                        if (resistance_2 >= 650 && resistance_2 < 860) {
                            Rz = 2.3;
                        }
                    }
                    if (BMI >= 25) {
                        if (resistance_2 < 450) {
                            Rz = 1.5;
                        }
                        if (resistance_2 >= 450 && resistance_2 < 550) {
                            Rz = 2;
                        }
                        if (resistance_2 >= 550 && resistance_2 < 860) {
                            Rz = 2.3;
                        }
                    }
                }
                // At or above 860 the impedance term is fixed at 1.96, close to what the top band
                // gives at the edge: 2.3 * 860 / 500 - 2 = 1.956. Below 860, Rz 2 with
                // resistance_2 500 gives 2 * 1.0 - 2 = 0.
                if (resistance_2 >= 860) {
                    low_impedance = 1.96;
                } else if (resistance_2 < 860) {
                    low_impedance = Rz * (resistance_2 / 500) - 2;
                }
                // Worked example for a woman with resistance_1 500, BMI 20.8, age 30 and impedance
                // term 0: 4.0245 - 22.883 + 33.3008 + 3.6 + 0 = 18.04. The male formula subtracts
                // the resistance_1 term and gives the impedance term a much smaller weight.
                if (gender == 0) {
                    //体脂率
                    body_mass = resistance_1 * 0.008049 - 22.883 + BMI * 1.601
                            + age * 0.12 + low_impedance * 3.479;
                } else if (gender == 1) {
                    //体脂率
                    body_mass = -11.876 - resistance_1 * 0.004 + BMI * 1.754
                            + age * 0.06739 + low_impedance * 0.842;
                }
            } else {
                // The other calType values take an offset from resistance_2: 0.3 per unit above
                // 400 from 410 upward, and a flat 3 below 410, so both pieces meet at 3 when
                // resistance_2 is 410. resistance_1 is not used on this path.
                double Rout = 0;
                if (resistance_2 >= 410) {
                    Rout = (resistance_2 - 400) * 0.3;
                }
                if (resistance_2 < 410) {
                    Rout = 3;
                }
                // Example for a woman with resistance_2 500, BMI 20.8 and age 30: Rout is 30 and
                // BF = 0.0132 + 1.479 = 1.4922, so the result is 1.4922 * 20.8 + 3 - 21.764 =
                // 12.27.
                if (gender == 0) {
                    double BF = 0.00044 * Rout + 1.479;
                    //体脂率
                    body_mass = BF * BMI + age * 0.1 - 21.764;
                }
                if (gender == 1) {
                    double BF = Rout * 0.0003908 + 1.506;
                    //体脂率
                    body_mass = BMI * BF + age * 0.1 - 12.834;
                }
            }
        }
        return body_mass;
    }

    /**
     * 肌肉率计算公式
     * 性别 (0: 女,  1: 男)
     */
    public static double estimateMuscleMass(double weight, double LBM, int gender) {
        // Both formulas equal a constant times weight * (1 - LBM / 100) plus an offset, so LBM
        // acts as a percentage. A woman of weight 60 with LBM 20 gets 0.95 * 60 * 0.8 - 0.13 =
        // 45.47. Any gender other than 0 or 1 returns 0.
        double muscle_quality = 0;
        if (gender == 0) {// 女性
            muscle_quality = 0.95 * weight - weight * (LBM * 0.0095) - 0.13;
        } else if (gender == 1) {// 男性
            muscle_quality = 0.914 * weight + 1.13 - weight * (LBM * 0.00914);
        }
        return muscle_quality;
    }

    /**
     * 骨量计算 性别 (0: 女,  1: 男)
     */
    public static double estimateBoneMass(double weight_kg, int gender) {
        // Depends on weight alone: 60 gives 3.266 for gender 0 and 4.444 for gender 1. Other
        // gender values return 0.
        double bone_mass = 0;
        if (gender == 0) {// 女性
            bone_mass = (0.0525 * weight_kg) + 0.116;
        } else if (gender == 1) {// 男性
            bone_mass = (0.0944 * weight_kg) - 1.22;
        }
        return bone_mass;
    }

    /**
     * 蛋白质计算 性别 (0: 女,  1: 男)
     */
    public static double estimateProteinMass(double LBM, int age_int, double weight_kg, int gender) {
        // LBM, weight_kg and age_int - 10 are all divisors. With double arithmetic, an age of 10
        // or a zero LBM gives an infinite or NaN result instead of an exception. Gender values
        // other than 0 and 1 return 0.
        double protein = 0;
        if (gender == 0) {// 女性
            protein = 259672.5 * weight_kg * weight_kg / LBM / (age_int - 10) + 30.849
                    + 0.372 * (age_int - 10) / weight_kg / LBM - LBM * (weight_kg * 2.581) / (age_int - 10);
        } else if (gender == 1) {// 男性
            protein = 201468.7 * weight_kg * weight_kg / LBM / (age_int - 10) + 23.018
                    + 421.543 / LBM / weight_kg + weight_kg * 160.445 / LBM;
        }
        return protein;
    }

    /**
     * 身体水份计算  性别  (0: 女,  1: 男)
     */
    public static double estimateBodyWaterRate(double LBM, int age_int, double weight_kg, int sex_float, int gender) {
        // Each branch divides by LBM, weight_kg, age_int - 10 and sex_float, so all of them must
        // be nonzero and age_int must not be 10. sex_float is an input separate from gender, and
        // only gender chooses the formula. Gender values other than 0 and 1 return 0.
        double body_water = 0;
        if (gender == 0) {// 女性
            body_water = 60.3
                    - 486583.0 * weight_kg * weight_kg / LBM / (age_int - 10)
                    + 9.146 * LBM / weight_kg / weight_kg / (age_int - 10)
                    - weight_kg * (251.193 * weight_kg) / LBM / sex_float
                    + 1625303 / (age_int - 10) / (age_int - 10)
                    - (age_int - 10) * 0.0139
                    + sex_float * 0.05975;
        } else if (gender == 1) {// 男性
            body_water = 57.621
                    - 186.422 * weight_kg * weight_kg / LBM
                    - 382280.0 * weight_kg * weight_kg / LBM / (age_int - 10)
                    + 128.005 * LBM / weight_kg / (age_int - 10)
                    - 0.0728 * LBM / weight_kg
                    + 7816.359 / weight_kg / (age_int - 10)
                    - LBM * 3.333 / weight_kg / weight_kg / sex_float;
        }
        return body_water;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone. When parsing fails,
     * parseDateTime returns null and this call throws NullPointerException.
     */
    public static long parseDateMillis(String date) {
        return parseDateTime(date).getTime();
    }

    /**
     * Builds the next five-minute slot after source for gap filling. Counters, device id, user
     * number and battery are copied, the date moves five minutes forward and sleep status is
     * forced to 2. The intensity level is not carried over, so fill records hold whatever a new
     * PedometerData starts with.
     */
    public static PedometerData copyPedometerRecord(PedometerData source) {
        PedometerData copy = new PedometerData();
        copy.setBattery(source.getBattery());
        copy.setCalories(source.getCalories());
        copy.setDeviceId(source.getDeviceId());
        copy.setExamount(source.getExamount());
        copy.setDistance(source.getDistance());
        copy.setExerciseTime(source.getExerciseTime());
        copy.setRunSteps(source.getRunSteps());
        copy.setWalkSteps(source.getWalkSteps());
        copy.setUserNo(source.getUserNo());
        copy.setSleepStatus(2);
        copy.setDate(addFiveMinutes(source.getDate()));
        copy.setDistance(source.getDistance());
        return copy;
    }

    /**
     * Summarises one night of five-minute SleepAndExerciseInfo slots, which must be non-empty and
     * in start order. Start and end come from the first and last slot, a gap between slots marks a
     * wake-up followed by a new fall-asleep, and levels 0-2 and 3-5 count as deep and light
     * minutes. Times are formatted in the default zone with a new SimpleDateFormat each time.
     */
    public static SleepInfoDetail buildSleepInfoDetail(List datas) {
        SleepInfoDetail detail = new SleepInfoDetail();
        detail.setStartTime(((SleepAndExerciseInfo) datas.get(0)).getStartTimeMillis());
        detail.setEndTime(((SleepAndExerciseInfo) datas.get(datas.size() - 1)).getEndTimeMillis());
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(((SleepAndExerciseInfo) datas.get(0)).getStartTimeMillis()));
        // The first fall-asleep time is the first slot's start. Each time is appended after a
        // comma to whatever the field already holds, so the string begins with the field's initial
        // value.
        detail.setStartSleepTime(detail.getStartSleepTime() + "," + dateStr);
        int wakeupCount = 0;
        for (int i = 1; i < datas.size(); i++) {
            long time1 = ((SleepAndExerciseInfo) datas.get(i - 1)).getEndTimeMillis();
            long time2 = ((SleepAndExerciseInfo) datas.get(i)).getStartTimeMillis();
            long minuts = time2 - time1;
            // A slot that does not start exactly where the previous one ended is a gap, and the
            // gap before the last slot is skipped. With slots 0:00-0:05, 0:05-0:10, 0:30-0:35 and
            // 0:35-0:40, only i = 2 differs: one wake-up is counted, fall-asleep 0:30 is appended
            // and wake-up 0:05 is appended.
            if (minuts != 0 && i != datas.size() - 1) {
                wakeupCount++;
                //睡着时间
                String dateStr1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time2));
                detail.setStartSleepTime(detail.getStartSleepTime() + "," + dateStr1);

                //醒来时间
                String dateStr2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time1 - 5 * 60 * 1000));
                detail.setWakeUpTime(detail.getWakeUpTime() + "," + dateStr2);

            }
        }
        // The final wake time is likewise the last slot's start. format receives a Long here,
        // which DateFormat accepts as epoch milliseconds.
        dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SleepAndExerciseInfo) datas.get(datas.size() - 1)).getEndTimeMillis() - 5 * 60 * 1000);
        // This final wake time also counts when timeWakeUp is recomputed below from the number of
        // comma-separated pieces minus one, replacing the gap count. The four-slot example ends
        // with 2, provided the field's initial value holds no comma.
        detail.setWakeUpTime(detail.getWakeUpTime() + "," + dateStr);
        //醒来次数
        detail.setTimeWakeUp(wakeupCount);
        // Each slot stands for five minutes, so 10 deep slots give 50 minutes. Levels above 5
        // count in neither total.
        int deepCount = 0;
        int lightCount = 0;

        for (SleepAndExerciseInfo info : (List<SleepAndExerciseInfo>) datas) {
            //深睡
            if (info.getLevel() == 0 || info.getLevel() == 1 || info.getLevel() == 2) {
                deepCount++;
            }
            //浅睡
            if (info.getLevel() == 3 || info.getLevel() == 4 || info.getLevel() == 5) {
                lightCount++;
            }

        }
        //深度睡眠
        detail.setDeepSleep(deepCount * 5);
        //浅度睡眠
        detail.setSomnolence(lightCount * 5);
        //醒来次数
        detail.setTimeWakeUp(detail.getWakeUpTime().split(",").length - 1);


        // The average level uses integer division, so levels 1, 2 and 4 give 7 / 3 = 2.
        int levelCount = 0;
        for (SleepAndExerciseInfo info : (List<SleepAndExerciseInfo>) datas) {
            levelCount += info.getLevel();
        }
        //平均睡眠等级
        detail.setAvgLevel(levelCount / datas.size());

        return detail;
    }

    /**
     * Fills optional fields of an existing WeightData from a second packet. Byte 0 holds the field
     * flags, bytes 1-4 are read but not applied, and the fields start at offset 5 in flag-bit
     * order. A null wm returns null before the array is read.
     */
    public static WeightData applyWeightOptionalFields(WeightData wm, byte[] data) {
        int pos = 5;

        if (wm == null) {
            return null;
        }

        byte flags = data[0];
        byte Timestamp_flag = data[1];
        byte zant_anjian = data[2];
        byte Measurement_Status_Flags = data[3];
        byte Device_Settings_Flags = data[4];

        // Bit 0 carries a one-byte user number read as unsigned, and bits 1-6 each carry a
        // two-byte SFLOAT. The cursor moves only for fields that are present, so flags 0x05 put
        // the user number at byte 5 and body fat at bytes 6-7.
        if ((byte) (flags & 0x01) == 0x01) {
            wm.setUserNo(unsignedByteToShort(data[pos++]));
        }
        //基础代谢
        if ((byte) (flags & 0x02) == 0x02) {
            wm.setBasalMetabolism(bytesToSfloat(new byte[]{data[pos++], data[pos++]}));
        }
        //体脂率
        if ((byte) (flags & 0x04) == 0x04) {
            wm.setBodyFatRatio(bytesToSfloat(new byte[]{data[pos++], data[pos++]}));
        }
        //体水份
        if ((byte) (flags & 0x08) == 0x08) {
            wm.setBodyWaterRatio(bytesToSfloat(new byte[]{data[pos++], data[pos++]}));
        }
        //内脏脂肪等级
        if ((byte) (flags & 0x10) == 0x10) {
            wm.setVisceralFatLevel(bytesToSfloat(new byte[]{data[pos++], data[pos++]}));
        }
        //肌肉率
        if ((byte) (flags & 0x20) == 0x20) {
            wm.setMuscleMassRatio(bytesToSfloat(new byte[]{data[pos++], data[pos++]}));
        }
        //骨密度
        if ((byte) (flags & 0x40) == 0x40) {
            wm.setBoneDensity(bytesToSfloat(new byte[]{data[pos++], data[pos++]}));
        }
        //电池电量
        if ((byte) ((flags & 0x80) >>> 7) == 0x01) {
            wm.setBattery(data[pos]);
        }
        return wm;
    }

    /**
     * 体重测量值
     */
    public static WeightData parseWeightData(byte[] data) {
        // Packet layout: flags, a four-byte weight, then optional fields, each present only when
        // its bit is set. These are a timestamp (bit 0), two four-byte resistances (bits 1 and 2),
        // a one-byte user number (bit 3) and a status byte (bit 4).
        WeightData weightMeasurement = new WeightData();
        int pos = 0;
        byte flags = data[pos++]; /* Flags field should be the first field. */

        /* process flags field */
        byte[] mass_bytes = new byte[4];
        mass_bytes[0] = data[pos++];
        mass_bytes[1] = data[pos++];
        mass_bytes[2] = data[pos++];
        mass_bytes[3] = data[pos++];

        // The weight uses the layout read by bytesToScaledFloat: a three-byte value and a
        // power-of-ten exponent byte.
        weightMeasurement.setWeight(bytesToScaledFloat(mass_bytes));

        if ((byte) (flags & 0x01) == 0x01) {
            mass_bytes[0] = data[pos++];
            // The raw timestamp bytes are also kept in UTCbytes next to the formatted date string.
            weightMeasurement.UTCbytes[0] = mass_bytes[0];
            mass_bytes[1] = data[pos++];
            weightMeasurement.UTCbytes[1] = mass_bytes[1];
            mass_bytes[2] = data[pos++];
            weightMeasurement.UTCbytes[2] = mass_bytes[2];
            mass_bytes[3] = data[pos++];
            weightMeasurement.UTCbytes[3] = mass_bytes[3];

            weightMeasurement.setDate(formatTimestamp(mass_bytes));
        }

        if ((byte) (flags & 0x02) == 0x02) {
            mass_bytes[0] = data[pos++];
            mass_bytes[1] = data[pos++];
            mass_bytes[2] = data[pos++];
            mass_bytes[3] = data[pos++];
            weightMeasurement.setResistance_1(bytesToScaledFloat(mass_bytes));
        }

        if ((byte) (flags & 0x04) == 0x04) {
            mass_bytes[0] = data[pos++];
            mass_bytes[1] = data[pos++];
            mass_bytes[2] = data[pos++];
            mass_bytes[3] = data[pos++];
            weightMeasurement.setResistance_2(bytesToScaledFloat(mass_bytes));
        }

        if ((byte) (flags & 0x08) == 0x08) {
            weightMeasurement.setUserNo(data[pos++]);
        }

        byte d = 0;
        // Status byte: bit 0 is the weight status, bits 1-3 the impedance status with codes 0 to 5
        // (codes 6 and 7 leave it unset), and bit 4 marks an appended measurement. For example,
        // 0x13 gives weight status 1, impedance status 1 and an appended measurement with flag 1.
        if ((byte) (flags & 0x10) == 0x10) {
            d = data[pos++];
            if ((byte) 0 == (d & 0x01)) {
                weightMeasurement.setWeightStatus(0);
            } else if ((byte) 1 == (d & 0x01)) {
                weightMeasurement.setWeightStatus(1);
            }

            // bit1-bit3 阻抗状态
            if (0 == ((d & 0x0e) >>> 1)) {
                weightMeasurement.setImpedanceStatus(0);
            } else if (1 == ((d & 0x0e) >>> 1)) {
                weightMeasurement.setImpedanceStatus(1);
            } else if (2 == ((d & 0x0e) >>> 1)) {
                weightMeasurement.setImpedanceStatus(2);
            } else if (3 == ((d & 0x0e) >>> 1)) {
                weightMeasurement.setImpedanceStatus(3);
            } else if (4 == ((d & 0x0e) >>> 1)) {
                weightMeasurement.setImpedanceStatus(4);
            } else if (5 == ((d & 0x0e) >>> 1)) {
                weightMeasurement.setImpedanceStatus(5);
            }

            if (0 == ((d & 0x10) >>> 4)) {
                weightMeasurement.hasAppendMeasurement = false;
            } else if (1 == ((d & 0x10) >>> 4)) {
                // An appended measurement also sets flag to 1. The early return yields the same
                // object as the normal end of the method.
                weightMeasurement.hasAppendMeasurement = true;
                weightMeasurement.setFlag(1);
                return weightMeasurement;
            }
        }
        return weightMeasurement;
    }

    /**
     * 将字节转换为8位二进制字符串，如 "00000000"
     */
    public static String toBinaryString(final byte b) {
        // Stores bits least significant first in the array, then emits them from index 7 down, so
        // the string reads most significant bit first: 5 gives "00000101" and -1 gives "11111111".
        String getBinaryStr = "";
        final char[] result = new char[8];
        for (int i = 0; i < 8; i++) {
            if (((b >>> i) & 0x01) == 1) {
                result[i] = '1';
            } else {
                result[i] = '0';
            }
        }
        for (int y = 7; y >= 0; y--) {
            getBinaryStr += result[y];
        }
        return getBinaryStr;
    }

    /**
     * Returns five-minute activity slots of type 0 for records stamped strictly between sTime and
     * eTime, in epoch milliseconds. The sort removes every element from the caller's sl1. A window
     * with no records reaches fillPedometerGaps with an empty list, which throws
     * IndexOutOfBoundsException.
     */
    public static List buildSleepInfoInRange(long sTime, long eTime, List sl1) {

        List stepList = new ArrayList();

        List linkStep = new ArrayList();

        //1.排序，去除冗余数据和非整5数据
        sl1 = sortPedometerByDate(sl1);
        sl1 = filterByIntervalBoundary(sl1);

        for (int i = 0; i < sl1.size(); i++) {
            long t = parseDateMillis(((PedometerData) sl1.get(i)).getDate());
            // Both bounds are exclusive, so a record whose time equals sTime or eTime is dropped.
            if (t > sTime && t < eTime) {
                linkStep.add((PedometerData) sl1.get(i));
            }
        }
        sl1 = linkStep;

        // Gap filling runs after the window cut, so no filler falls outside the window. It also
        // sets the sleep status of the kept records to 0.
        sl1 = fillPedometerGaps(sl1);

        List newstepList = new ArrayList();
        for (int j = 0; j < sl1.size(); j++) {
            SleepAndExerciseInfo info = new SleepAndExerciseInfo();

            info.setStartTimeMillis(parseDateMillis(((PedometerData) sl1.get(j)).getDate()));
            info.setType(0);
            info.setLevel(((PedometerData) sl1.get(j)).getIntensityLevel());
            // Each slot spans five minutes from the record's own timestamp, matching the spacing
            // that the boundary filter and gap filling produce.
            info.setEndTimeMillis(info.getStartTimeMillis() + 5 * 60 * 1000l);

            newstepList.add(info);
        }
        return newstepList;
    }

    /**
     * 步数计算：type 为 0 时按小时统计，否则按天统计
     */
    public static List buildStepInfoByMode(List stepList1, int type) {
        // Type 0 yields per-hour deltas, and any other value yields per-day totals.
        if (type == 0) {
            return buildStepInfoDetailed(stepList1);
        }
        return buildStepInfoSimple(stepList1);
    }


    /**
     * Compares the starts of the two records' hours in the default zone. Returns true when they
     * are equal or less than an hour apart, and false when either record is null.
     */
    public static boolean isSameHour(PedometerData o1, PedometerData o2) {
        if (o1 != null && o2 != null) {
            long st1 = getStartOfHourMillis(o1);
            long st2 = getStartOfHourMillis(o2);
            if (st2 != st1) {
                long value = 0;
                if (st2 < st1) {
                    value = st1 - st2;
                } else if (st2 > st1) {
                    value = st2 - st1;
                }
                if (value >= 60 * 60 * 1000) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Encodes the current wall-clock time as seconds past the fixed base instant, in four
     * little-endian bytes; formatTimestamp reverses it. The default-zone calendar fields are
     * rebuilt as a string and parsed as Asia/Shanghai time, so the local reading is sent whatever
     * the default zone is. Unpadded fields such as "9:7:3" still parse, because numeric fields
     * accept fewer digits than the pattern letters. On a parse failure the stack trace is printed
     * and the null dates then throw NullPointerException.
     */
    public static byte[] getCurrentTimeBytes() {
        Date date = null, d1 = null;
        Calendar cal = Calendar.getInstance();
        String dateStr = cal.get(Calendar.YEAR) + "";
        dateStr += "-" + (cal.get(Calendar.MONTH) + 1);
        dateStr += "-" + cal.get(Calendar.DAY_OF_MONTH);
        dateStr += " " + cal.get(Calendar.HOUR_OF_DAY);
        dateStr += ":" + cal.get(Calendar.MINUTE);
        dateStr += ":" + cal.get(Calendar.SECOND);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

        try {
            d1 = format.parse(dateStr);
            date = format.parse("2010-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 距 2010-01-01 00:00:00 的秒数
        return intToBytes((d1.getTime() - date.getTime()) / 1000);
    }

    /**
     * Splits the IEEE 754 single-precision bits into four bytes, least significant first: 1.0f
     * (0x3F800000) gives 00 00 80 3F.
     */
    public static byte[] floatToBytes(float data) {
        int bits = Float.floatToIntBits(data);
        int l1, l2, l3, l4;

        l1 = bits & 0xff;
        l2 = (bits & 0xff00) >> 8;
        l3 = (bits & 0xff0000) >> 16;
        l4 = (bits & 0xff000000) >> 24;

        byte[] bytes = {(byte) l1, (byte) l2, (byte) l3, (byte) l4};
        return bytes;
    }

    /**
     * Returns the low 16 bits in little-endian order, so 0xF07D gives {0x7D, 0xF0}; higher bits
     * are discarded. The binary form of data is also printed to standard output.
     */
    public static byte[] shortToBytes(int data) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (data & 0xFF);
        System.out.println("32位" + Integer.toBinaryString(data));
        bytes[1] = (byte) ((data & 0xFF00) >>> 8);
        return bytes;
    }

    /**
     * Returns the low 32 bits of data in little-endian order: 3600 gives {0x10, 0x0E, 0, 0}.
     * Higher bits are dropped.
     */
    public static byte[] intToBytes(long data) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (data & 0xFF);
        bytes[1] = (byte) ((data & 0xFF00) >>> 8);
        bytes[2] = (byte) ((data & 0xFF0000) >>> 16);
        bytes[3] = (byte) ((data & 0xFF000000) >>> 24);

        return bytes;
    }

    /**
     * Keeps the low eight bits, so 255 and -1 both become (byte) 0xFF.
     */
    public static byte intToByte(int data) {
        byte bytes;
        bytes = (byte) (data & 0xFF);

        return bytes;
    }

    /**
     * @param weight 体重
     * @param age    年龄
     * @param height 身高
     * @param sex    性别
     * @return 最终骨密度
     * @Description: 骨密度
     */
    public static double estimateBoneDensity(double weight, int age, double height, int sex) {

        // Linear in height, weight and age, with separate coefficients for sex 0 and sex 1; any
        // other sex value returns 0. The result is not clamped, so it can be negative.
        double boneDensty = 0;
        if (sex == 0) {
            boneDensty = height * 30.809 - 72.421 + weight * 1.795 - age * 2.444;
        } else if (sex == 1) {

            boneDensty = height * 25.669 - 40.135 + weight * 6.067 - age * 1.964;
        }
        return boneDensty;
    }

    /**
     * Truncates the record's time to the start of its hour in the default zone: 10:04:59 becomes
     * 10:00:00.000.
     */
    public static long getStartOfHourMillis(PedometerData o1) {
        long t1 = parseDateMillis(o1.getDate());
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        c1.set(Calendar.MINUTE, c1.getMinimum(Calendar.MINUTE));
        c1.set(Calendar.SECOND, c1.getMinimum(Calendar.SECOND));
        c1.set(Calendar.MILLISECOND, c1.getMinimum(Calendar.MILLISECOND));
        return c1.getTimeInMillis();
    }

    /**
     * Packet layout: flags, then systolic, diastolic and mean arterial pressure as two-byte
     * SFLOATs at bytes 1-6. Optional fields follow: a timestamp (bit 1), pulse rate (bit 2), user
     * number (bit 3) and a 16-bit measurement status (bit 4). The unit is always recorded as mmhg,
     * and flag bit 0 is not examined.
     */
    public static BloodPressureData parseBloodPressureData(byte[] data) {
        BloodPressureData bpm = new BloodPressureData();
        int pos = 0;
        /* Flags */
        byte flags = data[pos++];
        /* systolic, diastolic and mean arterial pressure */
        byte sp[] = new byte[2];
        byte dp[] = new byte[2];
        byte ap[] = new byte[2];
        sp[0] = data[pos++];
        sp[1] = data[pos++];

        dp[0] = data[pos++];
        dp[1] = data[pos++];

        ap[0] = data[pos++];
        ap[1] = data[pos++];
        bpm.setDeviceSelectedUnit("mmhg");
        bpm.setSystolic(bytesToSfloat(sp));
        bpm.setDiastolic(bytesToSfloat(dp));
        bpm.setMeanArterialPressure(bytesToSfloat(ap));

        // An optional field moves the cursor only when its bit is set, so with flags 0x04 the
        // pulse rate sits at bytes 7-8, right after the pressures.
        if ((byte) (flags & 0x02) == 0x02) {
            byte[] ts = new byte[4];
            ts[0] = data[pos++];
            ts[1] = data[pos++];
            ts[2] = data[pos++];
            ts[3] = data[pos++];

            bpm.setDate(formatTimestamp(ts));
        }

        if ((byte) (flags & 0x04) == 0x04) {
            byte[] pr = new byte[2];
            pr[0] = data[pos++];
            pr[1] = data[pos++];

            bpm.setPluseRate(bytesToSfloat(pr));
        }
        if ((byte) (flags & 0x08) == 0x08) {
            bpm.setUserNo(unsignedByteToShort(data[pos++]));
        }
        if ((byte) (flags & 0x10) == 0x10) {
            byte[] mmst = new byte[2];
            mmst[0] = data[pos++];
            mmst[1] = data[pos++];
            // Status bits: 0 is body movement, 1 cuff fit, 2 irregular pulse, 3-4 the pulse-rate
            // range with codes 0 to 2 (code 3 leaves the field unchanged), and 5 the measurement
            // position.
            int mst = bytesToUnsignedShort(mmst);

            if ((byte) 0 == (mst & 0x01)) {
                bpm.bodyMovementDetection = 0;
            } else if ((byte) 1 == (mst & 0x01)) {
                bpm.bodyMovementDetection = 1;
            }

            if ((byte) 0 == ((mst >> 1) & 0x01)) {
                bpm.cuffFitDetection = 0;
            } else if ((byte) 1 == ((mst >> 1) & 0x01)) {
                bpm.cuffFitDetection = 1;
            }

            if ((byte) 0 == ((mst >> 2) & 0x01)) {
                bpm.irregularPulseDetection = 0;
            } else if ((byte) 1 == ((mst >> 2) & 0x01)) {
                bpm.irregularPulseDetection = 1;
            }

            if ((byte) 0 == ((mst >> 3) & 0x03)) {
                bpm.pulseRateRangeDetection = 0;
            } else if ((byte) 1 == ((mst >> 3) & 0x03)) {
                bpm.pulseRateRangeDetection = 1;
            } else if ((byte) 2 == ((mst >> 3) & 0x03)) {
                bpm.pulseRateRangeDetection = 2;
            }

            if ((byte) 0 == ((mst >> 5) & 0x01)) {
                bpm.measurementPosition = 0;
            } else if ((byte) 1 == ((mst >> 5) & 0x01)) {
                bpm.measurementPosition = 1;
            }
        }

        if ((byte) (flags & 0x20) == 1) {
            bpm.setBattery(data[pos++]);
        }
        return bpm;
    }


    /**
     * Parses in the default zone with a new formatter on each call. On failure the stack trace is
     * printed and null is returned, and callers such as parseDateMillis do not check for it.
     */
    public static Date parseDateTime(String date) {
        Date d1 = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            d1 = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d1;
    }

    /**
     * Builds one StepInfo per calendar day from cumulative pedometer records; each day's totals
     * are taken from its latest record, not summed. Sorting empties the caller's list. A list with
     * fewer than two records yields an empty result because the loop starts at index 1, and null
     * returns null.
     */
    public static List buildStepInfoSimple(List datas1) {
        if (datas1 == null) {
            return null;
        }

        datas1 = sortPedometerByDate(datas1);
        noOp(datas1);
        List datas = new ArrayList();
        List linkdata = new ArrayList();

        // Each pass compares record i with i-1 and buffers the earlier one; a day is emitted only
        // when the day changes or the last record is reached. Example with A and B on one day and
        // C on the next: i = 1 buffers A. i = 2 buffers B, emits the day from B, then emits C's
        // day alone because C is last.
        for (int i = 1; i < datas1.size(); i++) {
            System.out.println("\u2015\u2015>\u2015\u2015>\u2015\u2015>\u2015\u2015>\u2015\u2015>\u2015\u2015>\u2015\u2015>次数" + i);

            StepInfo info;
            //上一条数据与当前数据在同一天
            if (isSameDay(((PedometerData) datas1.get(i - 1)), (PedometerData) datas1.get(i))) {
                //上一条数据存入
                linkdata.add((PedometerData) datas1.get(i - 1));
                //不是最后一条数据则继续累积
                if (i != datas1.size() - 1) {
                    continue;
                }
                // At the last record the current one joins the buffer, so the day's latest record
                // is picked from all of them. getLatestPedometer sorts and empties linkdata, which
                // is not used afterwards.
                linkdata.add(((PedometerData) datas1.get(i)));
                //将同一天中最新的记录值汇总，存入stepinfo
                info = new StepInfo();
                //设置开始时间
                info.setStartTime(getStartOfDayMillis((PedometerData) datas1.get(i)));
                //设置结束时间
                info.setEndTime(getEndOfDayMillis((PedometerData) datas1.get(i)));
                //取该天最后一条的数据通过getLatestPedometer(linkdata)函数
                PedometerData lastPedometer = getLatestPedometer(linkdata);
                // Total steps are the walk steps plus the run steps of that latest record.
                int totalstep = lastPedometer.getWalkSteps() + lastPedometer.getRunSteps();
                //卡路里
                info.setCalories(lastPedometer.getCalories());
                info.setRunStep(lastPedometer.getRunSteps());
                info.setWalkStep(lastPedometer.getWalkSteps());
                info.setSteps(totalstep);
                info.setDistance(lastPedometer.getDistance());
                info.setExerciseTime(lastPedometer.getExerciseTime());
            }
            //上一条数据与当前数据不在同一天
            else {
                // The day being closed is the previous record's day, so its buffer always holds at
                // least that record.
                linkdata.add((PedometerData) datas1.get(i - 1));

                //要存入stepinfo中的数据来自上一条数据
                info = new StepInfo();
                //设置一样的起始结束时间
                info.setStartTime(getStartOfDayMillis((PedometerData) datas1.get(i - 1)));
                info.setEndTime(getEndOfDayMillis((PedometerData) datas1.get(i - 1)));

                //由于是按天计算全天总额，因此取一天最新的一条数据
                PedometerData lastPedometer = getLatestPedometer(linkdata);
                //加和
                info.setSteps(lastPedometer.getWalkSteps() + lastPedometer.getRunSteps());
                info.setWalkStep(lastPedometer.getWalkSteps());
                info.setRunStep(lastPedometer.getRunSteps());
                info.setCalories(lastPedometer.getCalories());
                info.setDistance(lastPedometer.getDistance());
                info.setExerciseTime(lastPedometer.getExerciseTime());
                datas.add(info);

                //清空，重新开始的存储
                linkdata = new ArrayList();

                //判断当前条数是否是最后一条,如果是最后一条则单独作为新的一天
                if (i != datas1.size() - 1) {
                    continue;
                }
                linkdata.add(((PedometerData) datas1.get(i)));
                info = new StepInfo();
                //设置开始时间  （new 新的天
                info.setStartTime(getStartOfDayMillis((PedometerData) datas1.get(i)));
                info.setEndTime(getEndOfDayMillis((PedometerData) datas1.get(i)));
                //加和
                lastPedometer = getLatestPedometer(linkdata);
                int totalstep = lastPedometer.getWalkSteps() + lastPedometer.getRunSteps();
                //卡路里
                info.setCalories(lastPedometer.getCalories());
                info.setRunStep(lastPedometer.getRunSteps());
                info.setWalkStep(lastPedometer.getWalkSteps());
                info.setExerciseTime(lastPedometer.getExerciseTime());
                info.setSteps(totalstep);
                info.setDistance(lastPedometer.getDistance());
            }
            // Reached only after a day is complete: the same-day branch continues unless it is at
            // the last record, and the day-change branch has already added the day it closed.
            datas.add(info);
        }
        return datas;
    }

    /**
     * @param type 0--睡眠数据 1--非睡眠数据   2:两种都要
     */
    public static List buildSleepInfoByType(List recordList, int type) {
        // Type 0 returns gap-filled sleep slots (type 1) from records with nonzero sleep status.
        // Type 1 returns unfilled activity slots (type 0, with examount) from status-0 records.
        // Type 2 merges both in start-time order, and any other type returns an empty list.
        // Sorting empties the caller's recordList.
        List newstepList_normal = new ArrayList();
        List newstepList_screen = new ArrayList();
        List newstepList = new ArrayList();

        List sl1 = recordList;
        //1.排序，去除冗余数据和非整5数据
        sl1 = sortPedometerByDate(sl1);
        sl1 = filterByIntervalBoundary(sl1);

        if (type == 0) {
            // Selection happens before filling, so a stretch of activity records between two sleep
            // records counts as a gap. That gap is filled with status-2 copies unless the earlier
            // record has status 3.
            List slf = fillSleepGaps(selectSleepRecords(sl1));

            for (int i = 0; i < slf.size(); i++) {
                SleepAndExerciseInfo info = new SleepAndExerciseInfo();

                info.setStartTimeMillis(parseDateMillis(((PedometerData) slf.get(i)).getDate()));
                info.setType(1);
                info.setLevel(((PedometerData) slf.get(i)).getIntensityLevel());
                info.setEndTimeMillis(info.getStartTimeMillis() + 5 * 60 * 1000l);

                newstepList_normal.add(info);
            }
            return newstepList_normal;
        } else if (type == 1) {
            // Activity records get no gap filling.
            List slf1 = selectActiveRecords(sl1);

            for (int n = 0; n < slf1.size(); n++) {
                SleepAndExerciseInfo info = new SleepAndExerciseInfo();

                info.setStartTimeMillis(parseDateMillis(((PedometerData) slf1.get(n)).getDate()));
                info.setType(0);
                info.setExamount(((PedometerData) slf1.get(n)).getExamount());
                info.setLevel(((PedometerData) slf1.get(n)).getIntensityLevel());
                info.setEndTimeMillis(info.getStartTimeMillis() + 5 * 60 * 1000l);

                newstepList_screen.add(info);
            }
            return newstepList_screen;
        } else if (type == 2) {
            // The copy must be taken before the first recursive call, because that call's sort
            // removes every element from sl1. The copy also gives the two passes separate record
            // objects. Each recursive call sorts and boundary-filters again; the records already
            // pass, so the content is unchanged.
            List sl2 = copyPedometerList(sl1);

            List slf1 = buildSleepInfoByType(sl1, 0);
            List slf2 = buildSleepInfoByType(sl2, 1);

            for (int a2 = 0; a2 < slf1.size(); a2++) {
                newstepList.add((SleepAndExerciseInfo) slf1.get(a2));
            }
            for (int a3 = 0; a3 < slf2.size(); a3++) {
                newstepList.add((SleepAndExerciseInfo) slf2.get(a3));
            }
            // The merged slots are put in start-time order by repeatedly extracting the earliest.
            newstepList = sortSleepInfoList(newstepList);
            return newstepList;
        } else {
            return newstepList;
        }
    }

    /**
     * Masks off sign extension, so (byte) 0xFF gives 255 rather than -1.
     */
    public static short unsignedByteToShort(byte b) {
        return (short) ((short) b & 0xff);
    }


    /**
     * Compares the midnight starts of the two records' days in the default zone. Returns true when
     * they are equal or less than 24 hours apart, and false when either record is null.
     */
    public static boolean isSameDay(PedometerData o1, PedometerData o2) {
        if (o1 != null && o2 != null) {
            long st1 = getStartOfDayMillis(o1);
            long st2 = getStartOfDayMillis(o2);
            if (st2 != st1) {
                long value = 0;
                if (st2 < st1) {
                    value = st1 - st2;
                } else if (st2 > st1) {
                    value = st2 - st1;
                }
                if (value >= 24 * 60 * 60 * 1000) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Encodes a float as three little-endian bytes of its decimal digits without the point, plus a
     * fourth byte holding the negated count of fraction digits; bytesToScaledFloat reads this
     * layout. Example 12.5f: "12.5" gives 125 and exponent -1, so the bytes are {0x7D, 0, 0,
     * 0xFF}, decoded as 125 * 10^-1. Float.toString must give plain digits; an exponent form such
     * as "1.0E7" makes parseInt throw NumberFormatException.
     */
    public static byte[] floatToCompactBytes(float data) {
        byte[] bytes = new byte[4];
        String dd = Float.toString(data);

        int DD = Integer.parseInt(dd.replace(".", ""));
        int index = dd.indexOf(".");
        int Index = dd.length() - 1 - index;
        Index = -Index;
        int HH = Index;

        long Data = DD;
        bytes[0] = intToBytes(Data)[0];
        bytes[1] = intToBytes(Data)[1];
        bytes[2] = intToBytes(Data)[2];
        bytes[3] = intToByte(HH);

        return bytes;
    }

    /**
     * Moves the record's time to the last millisecond of its hour in the default zone: 10:04:59
     * becomes 10:59:59.999.
     */
    public static long getEndOfHourMillis(PedometerData o1) {
        long t1 = parseDateMillis(o1.getDate());
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        c1.set(Calendar.MINUTE, c1.getMaximum(Calendar.MINUTE));
        c1.set(Calendar.SECOND, c1.getMaximum(Calendar.SECOND));
        c1.set(Calendar.MILLISECOND, c1.getMaximum(Calendar.MILLISECOND));
        return c1.getTimeInMillis();
    }

    /**
     * 原始记录
     */
    public static PedometerData parsePedometerData(byte[] data) {
        // Packet layout: flags and a three-byte step count, then optional fields. These are a
        // timestamp (bit 1), an SFLOAT examount (bit 2), four-byte scaled calories (bit 3), a
        // 16-bit exercise time (bit 4), a 16-bit distance (bit 5) and a packed status byte (bit
        // 6). Absent fields take no bytes, so every offset depends on the lower flag bits.
        PedometerData pedometerData = new PedometerData();
        int pos = 0;
        /* Flags */
        byte flags = data[pos++];
        byte[] steps = new byte[4];
        byte Timestamp[] = new byte[4];
        byte[] Exercise_duration = new byte[2];
        byte[] EAT = new byte[2];
        byte[] Distance = new byte[2];
        byte[] Calories = new byte[4];

        //前三字节合成步数
        steps[0] = data[pos++];
        steps[1] = data[pos++];
        steps[2] = data[pos++];

        // Flag bit 0 decides whether the count is stored as run steps (bit set) or walk steps (bit
        // clear). The other counter is left untouched.
        if ((byte) (flags & 0x01) == 0x00) {//step_count
            pedometerData.setWalkSteps(bytesToUnsignedInt24(steps));
        } else if ((byte) (flags & 0x01) == 0x01) {
            pedometerData.setRunSteps(bytesToUnsignedInt24(steps));
        }

        //后四字节合成UTC时间戳
        if ((byte) (flags & 0x02) == 0x02) {
            Timestamp[0] = data[pos++];
            Timestamp[1] = data[pos++];
            Timestamp[2] = data[pos++];
            Timestamp[3] = data[pos++];
            pedometerData.setDate(formatTimestamp(Timestamp));
        }

        if ((byte) (flags & 0x04) == 0x04) {
            Exercise_duration[0] = data[pos++];
            Exercise_duration[1] = data[pos++];
            pedometerData.setExamount(bytesToSfloat(Exercise_duration));
        }

        if ((byte) (flags & 0x08) == 0x08) {
            Calories[0] = data[pos++];
            Calories[1] = data[pos++];
            Calories[2] = data[pos++];
            Calories[3] = data[pos++];
            pedometerData.setCalories(bytesToScaledFloat(Calories));
        }

        if ((byte) (flags & 0x10) == 0x10) {
            EAT[0] = data[pos++];
            EAT[1] = data[pos++];
            pedometerData.setExerciseTime(bytesToUnsignedShort(EAT));
        }
        if ((byte) (flags & 0x20) == 0x20) {
            Distance[0] = data[pos++];
            Distance[1] = data[pos++];
            pedometerData.setDistance(bytesToUnsignedShort(Distance));
        }
        if ((byte) (flags & 0x40) == 0x40) {
            // Status byte example 0xAB (1010 1011): bits 0-2 give battery 3, bits 3-4 give sleep
            // status 1, and bits 5-7 give intensity level 5.
            byte ET = data[pos++];
            //bit0-bit2 电池电量
            pedometerData.setBattery(ET & 0x07);
            //bit3-bit4 睡眠状态
            int sleeps = (ET & 0x18) >>> 3;
            pedometerData.setSleepStatus(sleeps);
            //bit5-bit7 强度等级
            pedometerData.setIntensityLevel((ET & 0xe0) >>> 5);
        }
        return pedometerData;
    }

    /**
     * Builds one StepInfo per clock hour from cumulative records. An hour with several records
     * reports its maximum minus its minimum, and a single-record hour reports its totals minus the
     * maxima of the previous closed hour. Sorting empties the caller's list, fewer than two
     * records give an empty result, and null returns null.
     */
    public static List buildStepInfoDetailed(List datas1) {
        if (datas1 == null) {
            return null;
        }
        //按时间排序
        datas1 = sortPedometerByDate(datas1);
        noOp(datas1);
        List datas = new ArrayList();
        List linkdata = new ArrayList();

        // Maxima of the last closed hour, used as the baseline for single-record hours. They stay
        // 0 until the first hour closes.
        int lastSteps = 0;
        double lastCalories = 0;
        double lastDistance = 0;
        int lastRunSteps = 0;
        int lastWalkSteps = 0;
        int lastExerciseTime = 0;
        // Each pass compares record i with i-1, buffering the earlier record until its hour
        // changes or the list ends.
        for (int i = 1; i < datas1.size(); i++) {
            int currentSteps = 0;
            int currentWalkSteps = 0;
            int currentRunSteps = 0;

            double currentCalories = 0;
            double currentDistance = 0;
            int currentExerciseTime = 0;

            StepInfo info;
            //上一条数据与当前数据在同一个小时
            if (isSameHour(((PedometerData) datas1.get(i - 1)), (PedometerData) datas1.get(i))) {
                //上一条数据存入
                linkdata.add((PedometerData) datas1.get(i - 1));
                //若是最后一条数据，则这是当前最后一条数据
                if (i == datas1.size() - 1) {
                    linkdata.add(((PedometerData) datas1.get(i)));
                    //将同一小时中最大最小记录值汇总，存入stepinfo
                    info = new StepInfo();
                    //设置开始时间
                    info.setStartTime(getStartOfHourMillis((PedometerData) datas1.get(i)));
                    //设置结束时间
                    info.setEndTime(getEndOfHourMillis((PedometerData) datas1.get(i)));
                    //取该小时最大最小值之差
                    if (linkdata.size() != 1) {
                        currentSteps = maxTotalSteps(linkdata) - minTotalSteps(linkdata);
                        currentWalkSteps = maxWalkSteps(linkdata) - minWalkSteps(linkdata);
                        currentRunSteps = maxRunSteps(linkdata) - minRunSteps(linkdata);
                        currentCalories = maxCalories(linkdata) - minCalories(linkdata);
                        currentDistance = maxDistance(linkdata) - minDistance(linkdata);
                        currentExerciseTime = maxExerciseTime(linkdata) - minExerciseTime(linkdata);
                    } else if (linkdata.size() == 1) {
                        if (i == 1) {
                            currentSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() + ((PedometerData) linkdata.get(0)).getRunSteps();
                            currentWalkSteps = ((PedometerData) linkdata.get(0)).getWalkSteps();
                            currentRunSteps = ((PedometerData) linkdata.get(0)).getRunSteps();
                            currentCalories = (((PedometerData) linkdata.get(0)).getCalories());
                            currentDistance = (((PedometerData) linkdata.get(0)).getDistance());
                            currentExerciseTime = (((PedometerData) linkdata.get(0)).getExerciseTime());
                        } else {
                            currentSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() + ((PedometerData) linkdata.get(0)).getRunSteps() - lastSteps;
                            currentWalkSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() - lastWalkSteps;
                            currentRunSteps = ((PedometerData) linkdata.get(0)).getRunSteps() - lastRunSteps;
                            currentCalories = (((PedometerData) linkdata.get(0)).getCalories() - lastCalories);
                            currentDistance = (((PedometerData) linkdata.get(0)).getDistance() - lastDistance);
                            currentExerciseTime = (((PedometerData) linkdata.get(0)).getExerciseTime() - lastExerciseTime);

                            if (currentSteps < 0) {
                                currentSteps = 0;
                                currentWalkSteps = 0;
                                currentRunSteps = 0;
                                currentCalories = 0;
                                currentDistance = 0;
                                currentExerciseTime = 0;
                            }
                        }
                    }

                    info.setSteps(currentSteps);
                    info.setRunStep(currentRunSteps);
                    info.setWalkStep(currentWalkSteps);
                    info.setCalories(currentCalories);
                    info.setDistance(currentDistance);
                    info.setExerciseTime(currentExerciseTime);
                    // Device id, battery and user number come from the hour's first buffered
                    // record.
                    info.setDeviceId(((PedometerData) linkdata.get(0)).getDeviceId());
                    info.setBattery(((PedometerData) linkdata.get(0)).getBattery());
                    info.setUserNo(((PedometerData) linkdata.get(0)).getUserNo());
                    datas.add(info);
                }
            }
            //上一条数据与当前数据不在同一小时
            else {
                // The hour being closed always contains record i-1, so its buffer is never empty.
                linkdata.add((PedometerData) datas1.get(i - 1));

                //要存入stepinfo中的数据来自上一条数据
                info = new StepInfo();
                //设置一样的起始结束时间
                info.setStartTime(getStartOfHourMillis((PedometerData) datas1.get(i - 1)));
                info.setEndTime(getEndOfHourMillis((PedometerData) datas1.get(i - 1)));

                //由于是按小时计算步数，因此取一小时最大值与最小值之差
                if (linkdata.size() != 1) {
                    currentSteps = maxTotalSteps(linkdata) - minTotalSteps(linkdata);
                    currentWalkSteps = maxWalkSteps(linkdata) - minWalkSteps(linkdata);
                    currentRunSteps = maxRunSteps(linkdata) - minRunSteps(linkdata);
                    currentCalories = maxCalories(linkdata) - minCalories(linkdata);
                    currentDistance = maxDistance(linkdata) - minDistance(linkdata);
                    currentExerciseTime = maxExerciseTime(linkdata) - minExerciseTime(linkdata);
                } else if (linkdata.size() == 1) {
                    // With i equal to 1 the lone record is the first in the list, so no baseline
                    // exists and its totals are used as they are.
                    if (i == 1) {
                        currentSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() + ((PedometerData) linkdata.get(0)).getRunSteps();
                        currentWalkSteps = ((PedometerData) linkdata.get(0)).getWalkSteps();
                        currentRunSteps = ((PedometerData) linkdata.get(0)).getRunSteps();
                        currentCalories = (((PedometerData) linkdata.get(0)).getCalories());
                        currentDistance = (((PedometerData) linkdata.get(0)).getDistance());
                        currentExerciseTime = (((PedometerData) linkdata.get(0)).getExerciseTime());
                    } else {
                        currentSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() + ((PedometerData) linkdata.get(0)).getRunSteps() - lastSteps;
                        currentWalkSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() - lastWalkSteps;
                        currentRunSteps = ((PedometerData) linkdata.get(0)).getRunSteps() - lastRunSteps;
                        currentCalories = (((PedometerData) linkdata.get(0)).getCalories() - lastCalories);
                        currentDistance = (((PedometerData) linkdata.get(0)).getDistance() - lastDistance);
                        currentExerciseTime = (((PedometerData) linkdata.get(0)).getExerciseTime() - lastExerciseTime);

                        // A negative step delta means the cumulative total fell below the
                        // baseline, for example 50 after a baseline of 250. In that case every
                        // delta for the hour is set to 0.
                        if (currentSteps < 0) {
                            currentSteps = 0;
                            currentWalkSteps = 0;
                            currentRunSteps = 0;
                            currentCalories = 0;
                            currentDistance = 0;
                            currentExerciseTime = 0;
                        }
                    }
                }
                info.setSteps(currentSteps);
                info.setRunStep(currentRunSteps);
                info.setWalkStep(currentWalkSteps);
                info.setCalories(currentCalories);
                info.setDistance(currentDistance);
                info.setExerciseTime(currentExerciseTime);
                info.setDeviceId(((PedometerData) linkdata.get(0)).getDeviceId());
                info.setBattery(((PedometerData) linkdata.get(0)).getBattery());
                info.setUserNo(((PedometerData) linkdata.get(0)).getUserNo());
                datas.add(info);

                // Only after the hour just closed is measured do its maxima become the base of
                // the next hour.
                lastSteps = maxTotalSteps(linkdata);
                lastWalkSteps = maxWalkSteps(linkdata);
                lastRunSteps = maxRunSteps(linkdata);
                lastCalories = maxCalories(linkdata);
                lastDistance = maxDistance(linkdata);
                lastExerciseTime = maxExerciseTime(linkdata);

                //清空，重新开始的存储
                linkdata = new ArrayList();

                //判断当前条数是否是最后一条,如果是最后一条则单独作为新的小时
                if (i == datas1.size() - 1) {
                    linkdata.add(((PedometerData) datas1.get(i)));
                    info = new StepInfo();
                    //设置开始时间  （new 新的小时
                    info.setStartTime(getStartOfHourMillis((PedometerData) datas1.get(i)));
                    info.setEndTime(getEndOfHourMillis((PedometerData) datas1.get(i)));

                    if (linkdata.size() != 1) {
                        currentSteps = maxTotalSteps(linkdata) - minTotalSteps(linkdata);
                        currentWalkSteps = maxWalkSteps(linkdata) - minWalkSteps(linkdata);
                        currentRunSteps = maxRunSteps(linkdata) - minRunSteps(linkdata);
                        currentCalories = maxCalories(linkdata) - minCalories(linkdata);
                        currentDistance = maxDistance(linkdata) - minDistance(linkdata);
                        currentExerciseTime = maxExerciseTime(linkdata) - minExerciseTime(linkdata);
                    } else if (linkdata.size() == 1) {
                        if (i == 1) {
                            currentSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() + ((PedometerData) linkdata.get(0)).getRunSteps();
                            currentWalkSteps = ((PedometerData) linkdata.get(0)).getWalkSteps();
                            currentRunSteps = ((PedometerData) linkdata.get(0)).getRunSteps();
                            currentCalories = (((PedometerData) linkdata.get(0)).getCalories());
                            currentDistance = (((PedometerData) linkdata.get(0)).getDistance());
                            currentExerciseTime = (((PedometerData) linkdata.get(0)).getExerciseTime());
                        } else {
                            currentSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() + ((PedometerData) linkdata.get(0)).getRunSteps() - lastSteps;
                            currentWalkSteps = ((PedometerData) linkdata.get(0)).getWalkSteps() - lastWalkSteps;
                            currentRunSteps = ((PedometerData) linkdata.get(0)).getRunSteps() - lastRunSteps;
                            currentCalories = (((PedometerData) linkdata.get(0)).getCalories() - lastCalories);
                            currentDistance = (((PedometerData) linkdata.get(0)).getDistance() - lastDistance);
                            currentExerciseTime = (((PedometerData) linkdata.get(0)).getExerciseTime() - lastExerciseTime);

                            if (currentSteps < 0) {
                                currentSteps = 0;
                                currentWalkSteps = 0;
                                currentRunSteps = 0;
                                currentCalories = 0;
                                currentDistance = 0;
                                currentExerciseTime = 0;
                            }
                        }
                    }
                    info.setSteps(currentSteps);
                    info.setRunStep(currentRunSteps);
                    info.setWalkStep(currentWalkSteps);
                    info.setCalories(currentCalories);
                    info.setDistance(currentDistance);
                    info.setExerciseTime(currentExerciseTime);
                    info.setDeviceId(((PedometerData) linkdata.get(0)).getDeviceId());
                    info.setBattery(((PedometerData) linkdata.get(0)).getBattery());
                    info.setUserNo(((PedometerData) linkdata.get(0)).getUserNo());
                    datas.add(info);
                }
            }
        }
        return datas;
    }

    /**
     * True only when the minute ends in 4 or 9 and the second is 59, which is the last second of a
     * five-minute slot. 10:04:59 and 10:09:59 pass; 10:05:00 and 10:04:58 do not. The string is
     * parsed in the default zone, and an unparsable one makes cal.setTime throw
     * NullPointerException.
     */
    public static boolean isIntervalBoundary(String date) {
        Date d = parseDateTime(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int m_this = cal.get(Calendar.MINUTE);
        int s_this = cal.get(Calendar.SECOND);

        int index = m_this % 10;
        if (index == 4 || index == 9) {
            if (s_this == 59) {
                return true;
            }
        }

        return false;
    }

    /**
     * Encodes a float as a 16-bit SFLOAT (4-bit exponent and 12-bit mantissa, both two's
     * complement, little-endian through shortToBytes); bytesToSfloat reverses it. Trailing zeros
     * move into the exponent: 100.0f gives digits 1000, mantissa 1 and exponent -1 + 3 = 2, so
     * 0x2001, or {0x01, 0x20}. A mantissa outside -2048..2047 or an exponent outside -8..7 returns
     * {1, 0} instead. Float.toString must give plain digits, or parseInt throws
     * NumberFormatException.
     */
    public static byte[] encodeFloatValue(float data) {
        int flag = 0;
        int shiftTimes = 0;
        String totalStr = Float.toString(data);
        String floatStr = Float.toString(data);

        int value = Integer.parseInt(totalStr.replace(".", ""));
        String tmp = Integer.toString(value);
        // The length check keeps a lone "0", so 0.0f gives mantissa 0.
        while (tmp.endsWith("0") && tmp.length() > 1) {
            tmp = tmp.substring(0, tmp.length() - 1);
            shiftTimes++;
        }
        int tmpVal = Integer.parseInt(tmp);
        System.out.println("tmp=*" + tmpVal);
        int mantissa;
        if ((tmpVal > 2047) || (tmpVal < -2048)) {
            byte[] bs = new byte[2];
            bs[0] = 1;
            return bs;
        } else {
            mantissa = tmpVal;
        }

        // The exponent starts as minus the number of fraction digits in the string (12.5 has one,
        // giving -1) and is then raised by the number of zeros removed.
        int index = floatStr.indexOf(".");
        int Index = floatStr.length() - 1 - index;
        int index_value = -Index;
        index_value += shiftTimes;

        int exponent;
        if ((index_value > 7) || (index_value < -8)) {
            byte[] bs = new byte[2];
            bs[0] = 1;
            return bs;
        } else {
            exponent = index_value;
        }

        // 负指数转为4位补码
        switch (exponent) {

            // Each case maps e to 16 + e, so -1 becomes 15 and -8 becomes 8. Exponents 0 to 7 pass
            // through unchanged.
            case -1:
                exponent = 15;
                break;
            case -2:
                exponent = 14;
                break;
            case -3:
                exponent = 13;
                break;
            case -4:
                exponent = 12;
                break;
            case -5:
                exponent = 11;
                break;
            case -6:
                exponent = 10;
                System.out.println("highFourBit=" + Integer.toBinaryString(exponent));
                break;
            case -7:
                exponent = 9;
                break;
            case -8:
                exponent = 8;
                break;
        }

        // A negative mantissa is stored as the 11-bit two's complement of its magnitude, with bit
        // 11 set through flag. -15 gives ~14 & 0x7ff = 0x7F1, so -1.5f encodes as 0xF000 + 0x800 +
        // 0x7F1 = 0xFFF1.
        if (mantissa < 0) {
            mantissa = ~(-mantissa - 1) & 0x07ff;
            flag = 1;
        } else {
            flag = 0;
        }
        return shortToBytes((flag << 11) + (exponent << 12) + mantissa);
    }

    /**
     * @Title: maxCalories
     * @Description: 卡路里最大值
     */
    public static double maxCalories(List data) {
        // A null list returns 0 and an empty list throws IndexOutOfBoundsException from get(0).
        // The same rules hold for every max and min helper in this class, and each scans all
        // elements.
        double max;
        if (data == null) {
            max = 0;
        } else {

            max = ((PedometerData) data.get(0)).getCalories();

            for (int i = 0; i < data.size(); i++) {
                double curr = ((PedometerData) data.get(i)).getCalories();
                if (curr > max) {
                    max = curr;
                }
            }
        }
        return max;
    }

    /**
     * Truncates the record's time to midnight at the start of its day in the default zone.
     */
    public static long getStartOfDayMillis(PedometerData pd) {
        long t1 = parseDateMillis(pd.getDate());
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        c1.set(Calendar.HOUR_OF_DAY, c1.getMinimum(Calendar.HOUR_OF_DAY));
        c1.set(Calendar.MINUTE, c1.getMinimum(Calendar.MINUTE));
        c1.set(Calendar.SECOND, c1.getMinimum(Calendar.SECOND));
        c1.set(Calendar.MILLISECOND, c1.getMinimum(Calendar.MILLISECOND));
        return c1.getTimeInMillis();
    }

    /**
     * Packet layout: flags (bit 0 picks inch over metre) and a four-byte scaled height, multiplied
     * by 100 before storing, so a raw 1.75 is stored as 175. Optional fields follow: a timestamp
     * (bit 1), user number (bit 2), status byte (bit 3) and battery (bit 4). Status values other
     * than 0 and 1 leave heightStatus unchanged.
     */
    public static HeightData parseHeightData(byte[] data) {
        HeightData heightMeasurement = new HeightData();
        int pos = 0;
        /* Flags */
        byte flags = data[pos++];
        if ((byte) (flags & 0x01) == 0x00) {
            heightMeasurement.setUnit("metre");
        } else if ((byte) (flags & 0x01) == 0x01) {
            heightMeasurement.setUnit("inch");
        }

        byte[] height_bytes = new byte[4];
        height_bytes[0] = data[pos++];
        height_bytes[1] = data[pos++];
        height_bytes[2] = data[pos++];
        height_bytes[3] = data[pos++];
        heightMeasurement.setHeight(bytesToScaledFloat(height_bytes) * 100);

        if ((byte) (flags & 0x02) == 0x02) {
            height_bytes[0] = data[pos++];
            height_bytes[1] = data[pos++];
            height_bytes[2] = data[pos++];
            height_bytes[3] = data[pos++];

            heightMeasurement.setDate(formatTimestamp(height_bytes));
        }

        if ((byte) (flags & 0x04) == 0x04) {
            heightMeasurement.setUserNo(unsignedByteToShort(data[pos++]));
        }

        if ((byte) (flags & 0x08) == 0x08) {
            byte status = data[pos++];
            if ((byte) 0 == status) {
                heightMeasurement.heightStatus = 0;
            } else if ((byte) 1 == status) {
                heightMeasurement.heightStatus = 1;
            }
        }

        if ((byte) (flags & 0x10) == 0x10) {
            heightMeasurement.setBattery(unsignedByteToShort(data[pos++]));
        }
        return heightMeasurement;
    }

    /**
     * Returns the time five minutes later in the same format and default zone: 10:04:59 becomes
     * 10:09:59. An unparsable input throws NullPointerException.
     */
    public static String addFiveMinutes(String s) {
        long time = parseDateTime(s).getTime();
        time = time + 5 * 60 * 1000l;
        Date date = new Date(time);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * @Title: minCalories
     * @Description: 卡路里最小值
     */
    public static double minCalories(List data) {
        double min;
        if (data == null) {
            min = 0;
        } else {

            min = ((PedometerData) data.get(0)).getCalories();

            for (int i = 0; i < data.size(); i++) {
                double curr = ((PedometerData) data.get(i)).getCalories();
                if (curr < min) {
                    min = curr;
                }
            }
        }
        return min;
    }

    /**
     * Moves the time to 23:59:59.999 of the record's day in the default zone, using each field's
     * maximum.
     */
    public static long getEndOfDayMillis(PedometerData pd) {
        long t1 = parseDateMillis(pd.getDate());
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        c1.set(Calendar.HOUR_OF_DAY, c1.getMaximum(Calendar.HOUR_OF_DAY));
        c1.set(Calendar.MINUTE, c1.getMaximum(Calendar.MINUTE));
        c1.set(Calendar.SECOND, c1.getMaximum(Calendar.SECOND));
        c1.set(Calendar.MILLISECOND, c1.getMaximum(Calendar.MILLISECOND));
        return c1.getTimeInMillis();
    }

    /**
     * Packet layout: flags, a sequence number at bytes 1-2, and a seven-byte base time ending at
     * byte 9 (two-byte year, then month, day, hours, minutes and seconds). Optional fields follow:
     * a time offset (bit 0), a concentration with a type/location byte (bit 1) and a 16-bit sensor
     * status (bit 3). Flag bits 2 and 4 take no bytes.
     */
    public static GlucoseData parseGlucoseData(byte[] data) {
        GlucoseData glucoseMeasurement = new GlucoseData();
        int pos = 0;

        byte flags = data[pos++];
        glucoseMeasurement.setSequenceNumber(bytesToUnsignedShort(
                new byte[]{data[pos++], data[pos++]}));
        // Sequence numbers 65, 81 and 97 label the reading as blood glucose, uric acid and total
        // cholesterol. Any other number leaves the data type unset.
        if (glucoseMeasurement.getSequenceNumber() == 65) {
            glucoseMeasurement.setDataType("血糖");
        }
        if (glucoseMeasurement.getSequenceNumber() == 81) {
            glucoseMeasurement.setDataType("尿酸");
        }
        if (glucoseMeasurement.getSequenceNumber() == 97) {
            glucoseMeasurement.setDataType("总胆固醇");
        }
        glucoseMeasurement.baseTime.setYear(bytesToUnsignedShort(new byte[] {data[pos++], data[pos++] }));
        glucoseMeasurement.baseTime.setMonth(unsignedByteToShort(data[pos++]));
        glucoseMeasurement.baseTime.setDay(unsignedByteToShort(data[pos++]));
        glucoseMeasurement.baseTime.setHours(unsignedByteToShort(data[pos++]));
        glucoseMeasurement.baseTime.setMinutes(unsignedByteToShort(data[pos++]));
        glucoseMeasurement.baseTime.setSeconds(unsignedByteToShort(data[pos++]));
        if ((byte) (flags & 0x01) == 0x01) {
            // The cast to short turns offsets 0x8000 to 0xFFFF into negative values, so the offset
            // is signed.
            glucoseMeasurement.setTimeOffset((short) bytesToUnsignedShort(new byte[]{data[pos++], data[pos++]}));
        }
        if ((byte) (flags & 0x02) == 0x02) {
            glucoseMeasurement.setConcentration(bytesToSfloat(new byte[]{
                    data[pos++], data[pos++]}));
            // The byte after the concentration packs the sample type in its low nibble and the
            // sample location in its high nibble; 0x11 means capillary whole blood from a finger.
            // Codes without a case leave the text unset, but both raw nibbles are always stored.
            byte type = (byte) (data[pos] & 0x0f);
            glucoseMeasurement.setTypeByte(type);
            switch (type) {
                case 0x01:
                    glucoseMeasurement.setType("Capillary Whole Blood");
                    break;
                case 0x02:
                    glucoseMeasurement.setType("Capillary Plasma");
                    break;
                case 0x03:
                    glucoseMeasurement.setType("Venous Whole blood");
                    break;
                case 0x04:
                    glucoseMeasurement.setType("Venous Plasma");
                    break;
                case 0x05:
                    glucoseMeasurement.setType("Arterial Whole blood");
                    break;
                case 0x06:
                    glucoseMeasurement.setType("Arterial Plasma");
                    break;
                case 0x07:
                    glucoseMeasurement.setType("Undetermined Whole blood");
                    break;
                case 0x08:
                    glucoseMeasurement.setType("Undetermined Plasma");
                    break;
                case 0x09:
                    glucoseMeasurement.setType("Interstitial Fluid");
                    break;
                case 0x0a:
                    glucoseMeasurement.setType("Control Solution");
                    break;
            }
            byte location;
            location = (byte) ((data[pos] & 0xf0) >>> 4);
            glucoseMeasurement.setSampleLocationByte(location);
            switch (location) {
                case 0x01:
                    glucoseMeasurement.setSampleLocation("Finger");
                    break;
                case 0x02:
                    glucoseMeasurement.setSampleLocation("Alternate Site Test");
                    break;
                case 0x03:
                    glucoseMeasurement.setSampleLocation("Earlobe");
                    break;
                case 0x04:
                    glucoseMeasurement.setSampleLocation("Control solution");
                    break;
                case 0x0f:
                    glucoseMeasurement.setSampleLocation("Sample Location value not available");
                    break;
            }
            // The cursor moves past the shared type/location byte only after both nibbles are
            // read.
            pos++;
        }
        // Bit 2 picks the unit: set means mol/L, clear means kg/L. Exactly one of the two is
        // applied.
        if (((byte) (flags & 0x04)) == 0x04) {
            glucoseMeasurement.setUnit("mol/L");
        }
        if (((byte) (flags & 0x04)) == 0x00) {
            glucoseMeasurement.setUnit("kg/L");
        }
        if ((byte) (flags & 0x08) == 0x08) {
            // Bits 0 to 11 of the little-endian status word each map to one boolean, and each is
            // written explicitly as true or false. Higher bits are ignored.
            int ss = bytesToUnsignedShort(new byte[]{data[pos++], data[pos++]});
            /* process sensor status annunciation field */
            if ((ss & 0x01) == 0x01) {
                glucoseMeasurement.setDEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT(true);
            } else {
                glucoseMeasurement.setDEVICE_BATTERY_LOW_AT_TIME_OF_MEASUREMENT(false);
            }
            if ((ss & (0x01 << 1)) == (0x01 << 1)) {
                glucoseMeasurement.setSENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT(true);
            } else {
                glucoseMeasurement.setSENSOR_MALFUNCTION_OR_FAULTING_AT_TIME_OF_MEASUREMENT(false);
            }
            if ((ss & (0x01 << 2)) == (0x01 << 2)) {
                glucoseMeasurement.setSAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT(true);
            } else {
                glucoseMeasurement.setSAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT_AT_TIME_OF_MEASUREMENT(false);
            }
            if ((ss & (0x01 << 3)) == (0x01 << 3)) {
                glucoseMeasurement.setSTRIP_INSERTION_ERROR(true);
            } else {
                glucoseMeasurement.setSTRIP_INSERTION_ERROR(false);
            }
            if ((ss & (0x01 << 4)) == (0x01 << 4)) {
                glucoseMeasurement.setSTRIP_TYPE_INCORRECT_FOR_DEVICE(true);
            } else {
                glucoseMeasurement.setSTRIP_TYPE_INCORRECT_FOR_DEVICE(false);
            }
            if ((ss & (0x01 << 5)) == (0x01 << 5)) {
                glucoseMeasurement.setSENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS(true);
            } else {
                glucoseMeasurement.setSENSOR_RESULT_HIGHER_THAN_THE_DEVICE_CAN_PROCESS(false);
            }
            if ((ss & (0x01 << 6)) == (0x01 << 6)) {
                glucoseMeasurement.setSENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS(true);
            } else {
                glucoseMeasurement.setSENSOR_RESULT_LOWER_THAN_THE_DEVICE_CAN_PROCESS(false);
            }
            if ((ss & (0x01 << 7)) == (0x01 << 7)) {
                glucoseMeasurement.setSENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT(true);
            } else {
                glucoseMeasurement.setSENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT(false);
            }
            if ((ss & (0x01 << 8)) == (0x01 << 8)) {
                glucoseMeasurement.setSENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT(true);
            } else {
                glucoseMeasurement.setSENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_TEST_OR_RESULT_AT_TIME_OF_MEASUREMENT(false);
            }
            if ((ss & (0x01 << 9)) == (0x01 << 9)) {
                glucoseMeasurement.setSENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT(true);
            } else {
                glucoseMeasurement.setSENSOR_READ_INTERRUPTED_BECAUSE_STRIP_WAS_PULLED_TOO_SOON_AT_TIME_OF_MEASUREMENT(false);
            }
            if ((ss & (0x01 << 10)) == (0x01 << 10)) {
                glucoseMeasurement.setGENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR(true);
            } else {
                glucoseMeasurement.setGENERAL_DEVICE_FAULT_HAS_OCCURRED_IN_THE_SENSOR(false);
            }
            if ((ss & (0x01 << 11)) == (0x01 << 11)) {
                glucoseMeasurement.setTIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE(true);
            } else {
                glucoseMeasurement.setTIME_FAULT_HAS_OCCURRED_IN_THE_SENSOR_AND_TIME_MAY_BE_INACCURATE(false);
            }
        }
        if ((byte) (flags & 0x10) == (byte) 0x10) {
            glucoseMeasurement.setContextInformationFollows(true);
        } else {
            glucoseMeasurement.setContextInformationFollows(false);
        }
        return glucoseMeasurement;
    }

    /**
     * @param time 时间值
     * @return 时间字符串的前十二位
     * @Description: 截取前十二位
     */
    public static String truncateToTwelve(String time) {
        // Returns the first twelve characters, or the string itself when it has twelve or fewer;
        // null throws.
        return time.length() > 12 ? time.substring(0, 12) : time;
    }

    /**
     * @Title: maxWalkSteps
     * @Description: 最大值
     */
    public static int maxWalkSteps(List data) {
        if (data == null) {
            return 0;
        }

        int max = ((PedometerData) data.get(0)).getWalkSteps();

        for (int i = 0; i < data.size(); i++) {
            int curr = ((PedometerData) data.get(i)).getWalkSteps();
            if (curr > max) {
                max = curr;
            }
        }

        return max;
    }

    /**
     * Splits a hexadecimal string of at least twelve characters into two six-digit halves,
     * converts each to decimal and left-pads it to eight digits, giving sixteen digits. Example:
     * "00000A0000FF" gives 10 and 255, so "0000001000000255". Six hex digits reach at most
     * 16777215, which has eight digits, so each half is exactly eight digits after padding.
     */
    public static String padDecimalPair(String time) {
        String highTimeStr = time.substring(0, 6); // 高六位
        String lowTimeStr = time.substring(6, 12); // 低六位
        long a, b;
        String time1 = "";
        a = hexToLong(highTimeStr);
        b = hexToLong(lowTimeStr);
        StringBuilder high = new StringBuilder(Long.toString(a));
        StringBuilder low = new StringBuilder(Long.toString(b));

        //高低位补零，高位八位補零  低位八位补零
        int count = 8 - high.length();
        for (int i = 0; i < count; i++) {
            high = high.insert(0, "0");
        }
        count = 8 - low.length();
        for (int i = 0; i < count; i++) {
            low = low.insert(0, "0");
        }
        time1 = high.append(low).toString();
        return time1;

    }

    /**
     * Reads four little-endian bytes as seconds past the fixed base instant and formats the result
     * as "yyyy-MM-dd HH:mm:ss"; both the base and the output use Asia/Shanghai. For example, 3600
     * seconds gives the base plus one hour. The pedometer code in this class reparses such strings
     * in the default zone.
     */
    public static String formatTimestamp(byte[] timestamp) {
        TimeZone utcZone;
        utcZone = TimeZone.getTimeZone("Asia/Shanghai");

        long timestampSecs = bytesToUnsignedInt32(timestamp);
        Date d1 = null;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            d1 = format.parse("2010-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar;
        calendar = Calendar.getInstance(utcZone);
        calendar.setTimeInMillis(d1.getTime() + (timestampSecs) * 1000);
        return format.format(calendar.getTime());
    }

    /**
     * @Title: minWalkSteps
     * @Description: 最小值
     */
    public static int minWalkSteps(List data) {
        if (data == null) {
            return 0;
        }

        int min = ((PedometerData) data.get(0)).getWalkSteps();

        for (int i = 0; i < data.size(); i++) {
            int curr = ((PedometerData) data.get(i)).getWalkSteps();
            if (curr < min) {
                min = curr;
            }
        }

        return min;
    }

    /**
     * Reads two bytes little-endian, so {0x34, 0x12} gives 0x1234 = 4660. The masks keep the
     * result in 0..65535.
     */
    public static int bytesToUnsignedShort(byte[] bytes) {
        return ((bytes[1] << 8) & (0xff00)) + (bytes[0] & 0xff);

    }

    /**
     * Accumulates four bits per character in an int. Letters are lower-cased first, and any
     * character outside 0-9 and a-f counts as 0, so "ff" gives 255. Eight digits with a high first
     * digit come back negative, and longer strings lose their leading digits to the shift.
     */
    public static long hexToLong(String hexString) {
        int costtime = 0;
        String s = hexString.toLowerCase();
        char[] cs = s.toCharArray();
        for (int i = 0; i < s.length(); i++) {
            costtime = costtime << 4;
            short b = (cs[i] >= 48 && cs[i] <= 57) ? (short) (cs[i] - 48) : 0;
            b = (cs[i] >= 97 && cs[i] <= 102) ? (short) (cs[i] - 97 + 10)
                    : b;
            costtime = costtime | b;
        }

        return costtime;
    }

    /**
     * @Title: maxRunSteps
     * @Description: 最大值
     */
    public static int maxRunSteps(List data) {
        if (data == null) {
            return 0;
        }

        int max = ((PedometerData) data.get(0)).getRunSteps();

        for (int i = 0; i < data.size(); i++) {
            int curr = ((PedometerData) data.get(i)).getRunSteps();
            if (curr > max) {
                max = curr;
            }
        }

        return max;
    }

    /**
     * Reads three bytes little-endian as an unsigned value: {0x10, 0x27, 0x00} gives 10000.
     */
    public static int bytesToUnsignedInt24(byte[] bytes) {
        return 0 + (((bytes[2] << 16) & 0xff0000))
                + (((bytes[1] << 8) & 0xff00)) + (bytes[0] & 0xff);

    }

    /**
     * @Title: minRunSteps
     * @Description: 最小值
     */
    public static int minRunSteps(List data) {
        if (data == null) {
            return 0;
        }

        int min = ((PedometerData) data.get(0)).getRunSteps();

        for (int i = 0; i < data.size(); i++) {
            int curr = ((PedometerData) data.get(i)).getRunSteps();
            if (curr < min) {
                min = curr;
            }
        }

        return min;
    }

    /**
     * Assembles four bytes little-endian into a long: {0x10, 0x0E, 0, 0} gives 3600.
     */
    public static long bytesToUnsignedInt32 (byte[] bytes) {
    	return  (((long)bytes[3] << 24) & 0xff000000)
    			+ (((long)bytes[2] << 16) & 0xff0000)
    			+ (((long)bytes[1] << 8) & 0xff00)
    			+ ((long)bytes[0] & 0xff);
    }

    /**
     * @Title: maxDistance
     * @Description: 距离最大值
     */
    public static double maxDistance(List data) {
        double max;
        if (data == null) {
            max = 0;
        } else {

            max = ((PedometerData) data.get(0)).getDistance();

            for (int i = 0; i < data.size(); i++) {
                double curr = ((PedometerData) data.get(i)).getDistance();
                if (curr > max) {
                    max = curr;
                }
            }
        }
        return max;
    }

    /**
     * Decodes the bytes as UTF-8. On UnsupportedEncodingException the stack trace is printed and
     * null is returned.
     */
    public static String bytesToUtf8String(byte[] bytes) {
        String s = null;
        try {
            s = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * @Title: minDistance
     * @Description: 距离最小值
     */
    public static double minDistance(List data) {
        double min;
        if (data == null) {
            min = 0;
        } else {

            min = ((PedometerData) data.get(0)).getDistance();

            for (int i = 0; i < data.size(); i++) {
                double curr = ((PedometerData) data.get(i)).getDistance();
                if (curr < min) {
                    min = curr;
                }
            }
        }
        return min;
    }

    /**
     * The low three bytes form an unsigned 24-bit value, and the fourth, read as a signed byte, is
     * a power of ten. {0x10, 0x27, 0x00, 0xFE} gives 10000 * 10^-2 = 100.0.
     */
    public static float bytesToScaledFloat(byte[] mass_bytes) {
        long mass;
        mass = bytesToUnsignedInt32(new byte[]{mass_bytes[0],
                mass_bytes[1], mass_bytes[2], 0});

        // 低三字节为数值，第四字节为10的指数
        return (float) ((float) ((int) mass) * Math.pow(10, mass_bytes[3]));
    }

    /**
     * Decodes a little-endian 16-bit SFLOAT: the top four bits are a two's complement exponent and
     * the low twelve bits a two's complement mantissa. Example {0x7B, 0xF0}: word 0xF07B, exponent
     * nibble 0xF gives -1 and mantissa 0x07B = 123, so the value is 12.3. Intermediate values are
     * printed to standard output.
     */
    public static float bytesToSfloat(byte[] sfloat_bytes) {

        System.out.println("高8！" + toBinaryString(sfloat_bytes[1]));
        int value = 0;
        System.out.println("低8！" + toBinaryString(sfloat_bytes[0]));

        int binaryText = ((sfloat_bytes[1] << 8) & 0xff00) + 0 + (sfloat_bytes[0] & 0xff);
        System.out.println(Integer.toBinaryString(binaryText));

        int exponentSign = (0x8000 & binaryText) >>> 15;
        int exponent = (0xf000 & binaryText) >>> 12;
        int twelfthBit = (0x0800 & binaryText) >>> 11;
        System.out.println("twelfthBit:" + twelfthBit);

        int mantissa = 0x0fff & binaryText;
        int mantissa_complement = 0x07ff & binaryText;
        System.out.println("dishiyiwei:" + Integer.toBinaryString(mantissa_complement));

        // 指数为4位补码，最高位为1时为负数
        if (exponentSign == 1) {
            exponent--;
            exponent = -((~exponent) & 0xf);
            System.out.println("zhishu:" + exponent);
        } else {
            System.out.println("zhishu:0");
        }

        // Bit 11 marks a negative mantissa; ~m & 0x7ff plus 1 recovers its magnitude. So 0xFFF
        // gives -1 and 0x801 gives -2047.
        if (twelfthBit == 1) {
            System.out.println("value:" + 0);
            System.out.println("value$:" + mantissa_complement);
            value = ~mantissa_complement;
            System.out.println("value:" + value);
            value &= 0x07ff;
            System.out.println("value:" + value);
            value = -(value + 1);
        } else if (twelfthBit == 0) {
            value = mantissa;
        }


        float test = (float) (value * Math.pow(10, exponent));
        System.out.println(test);
        return test;
    }

    /**
     * @Title: maxExerciseTime
     * @Description: 使用时长最大值
     */
    public static int maxExerciseTime(List data) {
        if (data == null) {
            return 0;
        }

        int max = ((PedometerData) data.get(0)).getExerciseTime();

        for (int i = 0; i < data.size(); i++) {
            int curr = ((PedometerData) data.get(i)).getExerciseTime();
            if (curr > max) {
                max = curr;
            }
        }

        return max;
    }

    /**
     * @Title: minExerciseTime
     * @Description: 使用时长最小值
     */
    public static int minExerciseTime(List data) {
        if (data == null) {
            return 0;
        }

        int min = ((PedometerData) data.get(0)).getExerciseTime();

        for (int i = 0; i < data.size(); i++) {
            int curr = ((PedometerData) data.get(i)).getExerciseTime();
            if (curr < min) {
                min = curr;
            }
        }

        return min;
    }

    /**
     * 排序睡眠
     */
    public static List sortSleepInfoList(List datas) {
        // Selection sort by start time that moves every element out of datas, leaving it empty.
        // Equal start times keep their input order, because the scan switches only on a strictly
        // earlier time.
        List newstepList1 = new ArrayList();
        while (datas.size() > 0) {
            newstepList1.add(extractEarliestSleepInfo(datas));
        }
        System.out.println("Run.sortSleepAndExerciseInfoList():" + newstepList1.size());
        return newstepList1;
    }

    /**
     * 查找最早的时间位置，并从列表中移除
     */
    public static SleepAndExerciseInfo extractEarliestSleepInfo(List datas) {
        // datas must be non-empty, and the first element wins ties.
        SleepAndExerciseInfo info = (SleepAndExerciseInfo) datas.get(0);
        int pos = 0;
        for (int i = 0; i < datas.size(); i++) {
            if (((SleepAndExerciseInfo) datas.get(i)).getStartTimeMillis() < info
                    .getStartTimeMillis()) {
                info = (SleepAndExerciseInfo) datas.get(i);
                pos = i;
            }
        }
        datas.remove(pos);
        return info;
    }

    /**
     * 填空
     */
    public static List fillPedometerGaps(List psl) {
        // Walks adjacent pairs of time-sorted records, where offset is the number of five-minute
        // steps between them. One step keeps the record; more steps keep it and append offset - 1
        // copies, each five minutes later; zero steps drops the earlier record. Example: 10:04:59
        // then 10:19:59 gives offset 3, so the record plus copies at 10:09:59 and 10:14:59. The
        // last record is always appended, and an empty list throws IndexOutOfBoundsException.
        List list = new ArrayList();
        for (int i = 0; i < psl.size() - 1; i++) {
            PedometerData current = new PedometerData(), next = new PedometerData();
            current = (PedometerData) psl.get(i);
            // In a list of two or more, every original record has its sleep status set to 0,
            // changing the caller's objects. Inserted copies carry status 2 from
            // copyPedometerRecord.
            current.setSleepStatus(0);
            System.out.println("Run.fillData()" + current.getDate());
            next = (PedometerData) psl.get(i + 1);
            next.setSleepStatus(0);
            System.out.println("Run.fillData()" + next.getDate());
            long timeCurrent = parseDateMillis(current.getDate()), timeNext = parseDateMillis(next.getDate());
            long offset = (timeNext - timeCurrent) / 60 / 1000 / 5;
            System.out.println("value:" + offset);
            if (offset == 1) {
                list.add(current);
            } else if (offset > 1) {
                list.add(current);
                for (int j = 0; j < offset - 1; j++) {
                    current = copyPedometerRecord(current);
                    // A copy whose date string equals the next record's is not added, so that slot
                    // is not listed twice.
                    if (!current.getDate().equals(next.getDate())) {
                        list.add(current);
                    }
                }
            }
        }
        list.add((PedometerData) psl.get(psl.size() - 1));
        return list;
    }

    /**
     * 对 记录数据进行排序
     */
    public static List sortPedometerByDate(List datas) {
        // Selection sort by parsed date that moves every element out of datas, leaving it empty.
        // Each comparison reparses both date strings, so sorting n records costs on the order of n
        // squared parses.
        List stepList1 = new ArrayList(datas.size());
        while (datas.size() > 0) {
            stepList1.add(removeEarliestPedometer(datas));
        }
        return stepList1;
    }

    /**
     * 删除较早时间的记录
     */
    public static PedometerData removeEarliestPedometer(List datas) {
        // datas must be non-empty. On equal times the earlier position wins, since only a strictly
        // earlier date replaces the candidate.
        PedometerData info = (PedometerData) datas.get(0);
        int pos = 0;
        for (int i = 1; i < datas.size(); i++) {
            if (parseDateMillis(((PedometerData) datas.get(i)).getDate()) < parseDateMillis(info
                    .getDate())) {
                info = (PedometerData) datas.get(i);
                pos = i;
            }
        }
        datas.remove(pos);
        return info;
    }

    /**
     * 筛选整5分钟间隔的数据
     */
    public static List filterByIntervalBoundary(List sl1) {
        // Keeps records stamped at the last second of a five-minute slot, in input order.
        List list1 = new ArrayList();
        for (int i = 0; i < sl1.size(); i++) {
            if (isIntervalBoundary(((PedometerData) sl1.get(i)).getDate())) {
                list1.add((PedometerData) sl1.get(i));
            }
        }
        return list1;
    }

    /**
     * 对pedometerData对象进行copy
     */
    public static List copyPedometerList(List datas) {
        // Builds new records field by field and keeps the date, sleep status and intensity level
        // as they are, unlike copyPedometerRecord. The device id and date pass through new String,
        // so a null in either throws NullPointerException.
        PedometerData info;
        List newlist = new ArrayList();

        for (PedometerData ped : (List<PedometerData>) datas) {
            info = new PedometerData();
            info.setBattery(ped.getBattery());
            info.setCalories(ped.getCalories());
            info.setDeviceId(new String(ped.getDeviceId()));
            info.setExamount(ped.getExamount());
            info.setDistance(ped.getDistance());
            info.setExerciseTime(ped.getExerciseTime());
            info.setRunSteps(ped.getRunSteps());
            info.setWalkSteps(ped.getWalkSteps());
            info.setUserNo(ped.getUserNo());
            info.setSleepStatus(ped.getSleepStatus());
            info.setDate(new String(ped.getDate()));
            info.setIntensityLevel(ped.getIntensityLevel());
            newlist.add(info);
        }
        return newlist;
    }

    /**
     * @Description: {走路+跑路}最大值
     */
    public static int maxTotalSteps(List data) {
        // Compares each record's walk plus run steps as one sum.
        if (data == null) {
            return 0;
        }
        int max = ((PedometerData) data.get(0)).getWalkSteps() + ((PedometerData) data.get(0)).getRunSteps();

        for (int i = 0; i < data.size(); i++) {
            int curr = (((PedometerData) data.get(i)).getWalkSteps() + ((PedometerData) data.get(i)).getRunSteps());
            if (curr > max) {
                max = curr;
            }
        }
        return max;
    }

    /**
     * @Description: {走路+跑路}最小值
     */
    public static int minTotalSteps(List data) {
        if (data == null) {
            return 0;
        }
        int min = ((PedometerData) data.get(0)).getWalkSteps() + ((PedometerData) data.get(0)).getRunSteps();

        for (int i = 0; i < data.size(); i++) {
            int curr = (((PedometerData) data.get(i)).getWalkSteps() + ((PedometerData) data.get(i)).getRunSteps());
            if (curr < min) {
                min = curr;
            }
        }
        return min;
    }

    /**
     * Sorting the argument empties it; the method returns the last, and so latest, record of the
     * sorted copy. An empty list throws IndexOutOfBoundsException.
     */
    public static PedometerData getLatestPedometer(List datas) {
        datas = sortPedometerByDate(datas);
        //取list最后一个元素，也就是时间最新的一个
        return (PedometerData) datas.get(datas.size() - 1);
    }

    /**
     * Has an empty body, so calls to it change nothing.
     */
    public static void noOp(List param) {

    }

    /**
     * 睡眠数据填空
     */
    private static List fillSleepGaps(List psl) {
        // Works like fillPedometerGaps, but keeps sleep status as it is and returns an empty input
        // unchanged. It never fills after a record with sleep status 3, and such a record is kept
        // even when the next one shares its slot. Example: status 1 at 01:04:59 with the next
        // record at 01:19:59 gives two copies with status 2; with status 3 none are added.
        List list = new ArrayList();
        int size = psl.size();
        if (size == 0) {
            return psl;
        }
        for (int i = 0; i < size - 1; i++) {
            PedometerData current = new PedometerData(), next = new PedometerData();
            current = (PedometerData) psl.get(i);
            next = (PedometerData) psl.get(i + 1);
            long timeCurrent = parseDateMillis(current.getDate()), timeNext = parseDateMillis(next.getDate());
            long offset = (timeNext - timeCurrent) / 60 / 1000 / 5;
            System.out.println("value:" + offset);
            // A record whose status is not 3 and whose offset is zero is dropped in favour of the
            // next one.
            if (offset == 1 || (current.getSleepStatus() == 3)) {
                list.add(current);
            } else if (offset > 1 && (current.getSleepStatus()) != 3) {
                list.add(current);
                for (int j = 0; j < offset - 1; j++) {
                    current = copyPedometerRecord(current);
                    if (!current.getDate().equals(next.getDate())) {
                        list.add(current);
                    }
                }
            }
        }
        list.add((PedometerData) psl.get(psl.size() - 1));
        return list;
    }

    private static List selectSleepRecords(List datas) {
        // Keeps every record with a nonzero sleep status, so fillSleepGaps may see different
        // nonzero statuses mixed together.
        List list = new ArrayList();
        // 筛选睡眠数据
        for (int i = 0; i < datas.size(); i++) {
            if (((PedometerData) datas.get(i)).getSleepStatus() != 0)
                list.add((PedometerData) ((PedometerData) datas.get(i)));
        }
        return list;
    }
}
