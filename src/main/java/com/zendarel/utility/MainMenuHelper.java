/*
 * Builds the ordered list of home-screen menu items for a build flavor. Each private or public
 * factory method creates a new MainMenuEntity and fills in a tag constant, a string resource and
 * an icon bitmap from the shared theme helper, and marks it visible. getMainMenuListByFlavor picks
 * one of three fixed orderings, appends the appointment item only for "secom", then drops the shop
 * item when the caller hides it. The theme helper singleton, fetched once per instance, is the
 * only state the methods share.
 */
package com.zendarel.utility;

import com.zendarel.entity.MainMenuEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.lanleto.R;

public class MainMenuHelper {
    /**
     * Items are told apart by these tag values, not by their list position. The positions differ
     * between flavors, so code that reacts to a menu item should compare getTag() against these
     * constants.
     */
    public static final int TAG_WEIGHT = 0;
    public static final int TAG_SPORT = 1;
    public static final int TAG_MEAL = 2;
    public static final int TAG_BLOOD_PRESSURE = 3;
    public static final int TAG_BLOOD_SUGAR = 4;
    public static final int TAG_SMART_BAND = 5;
    public static final int TAG_TEMPERATURE = 6;
    public static final int TAG_ECG = 7;
    public static final int TAG_OXIMETER = 8;
    public static final int TAG_SHOP = 9;
    public static final int TAG_URGE = 10;
    public static final int TAG_ADVICE = 11;
    public static final int TAG_DNA = 12;
    public static final int TAG_PROGRESS = 13;
    public static final int TAG_APPOINTMENT = 14;
    /**
     * Supplies every icon. Each getBitmap call passes a theme key and a bundled drawable id, so
     * changing an icon means keeping both arguments in step.
     */
    private final CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();


    /**
     * The result for each flavor: "secom" gives the 12 default items plus appointment (13),
     * "modiv" gives 11, "izo" gives 12, and any other value, null included, gives the 12 default
     * items. With isShopVisible false, each of these loses one item, so "secom" gives 12.
     */
    public List<MainMenuEntity> getMainMenuListByFlavor(String flavor, boolean isShopVisible) {
        List<MainMenuEntity> tempMainMenuList;
        // The literal is the receiver of equals, so a null flavor falls through to the default
        // branch instead of throwing.
        if ("secom".equals(flavor)) {
            tempMainMenuList = getDefaultList();
            tempMainMenuList.add(getAppointmentEntity());
        } else if ("modiv".equals(flavor)) {
            tempMainMenuList = getModivList();
        } else if ("izo".equals(flavor)) {
            tempMainMenuList = getIZOList();
        } else {
            tempMainMenuList = getDefaultList();
        }
        // Removing inside the for-each works only because every builder returns a
        // CopyOnWriteArrayList, whose iterator walks a snapshot. A plain ArrayList would throw
        // ConcurrentModificationException here. The break stops after the first shop match, and
        // each list holds exactly one.
        if (!isShopVisible) { // 移除首頁商城圖示
            for (MainMenuEntity mainMenuEntity : tempMainMenuList) {
                if (mainMenuEntity.getTag() == MainMenuHelper.TAG_SHOP) {
                    tempMainMenuList.remove(mainMenuEntity);
                    break;
                }
            }
        }
        return tempMainMenuList;
    }

    /**
     * Default order: weight, sport, meal, blood pressure, blood sugar, smart band, temperature,
     * ECG, oximeter, shop, urge, advice. Shop sits at index 9.
     */
    private List<MainMenuEntity> getDefaultList() {
        List<MainMenuEntity> tempMainMenuList = new CopyOnWriteArrayList<>();
        tempMainMenuList.add(getWeightEntity());
        tempMainMenuList.add(getSportEntity());
        tempMainMenuList.add(getMealEntity());
        tempMainMenuList.add(getBloodPressureEntity());
        tempMainMenuList.add(getBloodSugarEntity());
        tempMainMenuList.add(getCalneZaEntity());
        tempMainMenuList.add(getTemperatureEntity());
        tempMainMenuList.add(getECGEntity());
        tempMainMenuList.add(getOximeterEntity());
        tempMainMenuList.add(getShopEntity());
        tempMainMenuList.add(getURGEEntity());
        tempMainMenuList.add(getAdviceEntity());
        return tempMainMenuList;
    }

    /**
     * Same start as the default list, but without ECG, and with advice before shop so that shop
     * comes last (11 items).
     */
    private List<MainMenuEntity> getModivList() {
        List<MainMenuEntity> tempMainMenuList = new CopyOnWriteArrayList<>();
        tempMainMenuList.add(getWeightEntity());
        tempMainMenuList.add(getSportEntity());
        tempMainMenuList.add(getMealEntity());
        tempMainMenuList.add(getBloodPressureEntity());
        tempMainMenuList.add(getBloodSugarEntity());
        tempMainMenuList.add(getCalneZaEntity());
        tempMainMenuList.add(getTemperatureEntity());
        tempMainMenuList.add(getOximeterEntity());
        tempMainMenuList.add(getURGEEntity());
        tempMainMenuList.add(getAdviceEntity());
        tempMainMenuList.add(getShopEntity());
        return tempMainMenuList;
    }

    /**
     * Without oximeter. Advice moves ahead of shop and urge, and the progress item is added last
     * (12 items, shop at index 9).
     */
    private List<MainMenuEntity> getIZOList() {
        List<MainMenuEntity> tempMainMenuList = new CopyOnWriteArrayList<>();
        tempMainMenuList.add(getWeightEntity());
        tempMainMenuList.add(getSportEntity());
        tempMainMenuList.add(getMealEntity());
        tempMainMenuList.add(getBloodPressureEntity());
        tempMainMenuList.add(getBloodSugarEntity());
        tempMainMenuList.add(getCalneZaEntity());
        tempMainMenuList.add(getTemperatureEntity());
        tempMainMenuList.add(getECGEntity());
        tempMainMenuList.add(getAdviceEntity());
        tempMainMenuList.add(getShopEntity());
        tempMainMenuList.add(getURGEEntity());
        tempMainMenuList.add(getProgressEntity());
        return tempMainMenuList;
    }


    /**
     * Each call returns a new entity, so callers can change one list's items without affecting
     * another list. Every factory below follows this same four-step pattern with its own tag,
     * string, theme key and drawable.
     */
    private MainMenuEntity getWeightEntity() {
        MainMenuEntity weight = new MainMenuEntity();
        weight.setTag(TAG_WEIGHT);
        weight.setItemNameResId(R.string.strMeasure);
        weight.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Weight",
                R.drawable.menuitem_02));
        weight.setItemVisible(true);
        return weight;
    }

    public MainMenuEntity getSportEntity() {
        MainMenuEntity sport = new MainMenuEntity();
        sport.setTag(TAG_SPORT);
        sport.setItemNameResId(R.string.strSport);
        sport.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Sport",
                R.drawable.menuitem_03));
        sport.setItemVisible(true);
        return sport;
    }

    public MainMenuEntity getMealEntity() {
        MainMenuEntity meal = new MainMenuEntity();
        meal.setTag(TAG_MEAL);
        meal.setItemNameResId(R.string.strMeal);
        meal.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Meal",
                R.drawable.menuitem_04));
        meal.setItemVisible(true);
        return meal;
    }

    public MainMenuEntity getBloodPressureEntity() {
        MainMenuEntity bloodPressure = new MainMenuEntity();
        bloodPressure.setTag(TAG_BLOOD_PRESSURE);
        bloodPressure.setItemNameResId(R.string.strBPMeasure_name);
        bloodPressure.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_BloodPressure",
                R.drawable.menuitem_07bp));
        bloodPressure.setItemVisible(true);
        return bloodPressure;
    }

    public MainMenuEntity getBloodSugarEntity() {
        MainMenuEntity bloodSugar = new MainMenuEntity();
        bloodSugar.setTag(TAG_BLOOD_SUGAR);
        bloodSugar.setItemNameResId(R.string.strGLUMeasure_name);
        bloodSugar.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_BloodSugar",
                R.drawable.menuitem_07bg));
        bloodSugar.setItemVisible(true);
        return bloodSugar;
    }

    /**
     * The tag is TAG_SMART_BAND, while the theme key is "mainMenuIcon_CalneZa"; both must stay as
     * they are for the icon and the tag checks to keep matching.
     */
    public MainMenuEntity getCalneZaEntity() {
        MainMenuEntity calneZa = new MainMenuEntity();
        calneZa.setTag(TAG_SMART_BAND);
        calneZa.setItemNameResId(R.string.smart_band);
        calneZa.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_CalneZa",
                R.drawable.menuitem_10));
        calneZa.setItemVisible(true);
        return calneZa;
    }

    public MainMenuEntity getTemperatureEntity() {
        MainMenuEntity temperature = new MainMenuEntity();
        temperature.setTag(TAG_TEMPERATURE);
        temperature.setItemNameResId(R.string.thermometer);
        temperature.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Thermometer",
                R.drawable.menuitem_temperature));
        temperature.setItemVisible(true);
        return temperature;
    }

    public MainMenuEntity getECGEntity() {
        MainMenuEntity ecg = new MainMenuEntity();
        ecg.setTag(TAG_ECG);
        ecg.setItemNameResId(R.string.str_heartRhythm);
        ecg.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_ECG",
                R.drawable.ecg_menuitem));
        ecg.setItemVisible(true);
        return ecg;
    }

    public MainMenuEntity getOximeterEntity() {
        MainMenuEntity oximeter = new MainMenuEntity();
        oximeter.setTag(TAG_OXIMETER);
        oximeter.setItemNameResId(R.string.oximeter);
        oximeter.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_OXIMETER",
                R.drawable.menuitem_14));
        oximeter.setItemVisible(true);
        return oximeter;
    }

    public MainMenuEntity getShopEntity() {
        MainMenuEntity shop = new MainMenuEntity();
        shop.setTag(TAG_SHOP);
        shop.setItemNameResId(R.string.strShop);
        shop.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Shop",
                R.drawable.menuitem_12));
        shop.setItemVisible(true);
        return shop;
    }

    public MainMenuEntity getURGEEntity() {
        MainMenuEntity urge = new MainMenuEntity();
        urge.setTag(TAG_URGE);
        urge.setItemNameResId(R.string.strMyUrgemain);
        urge.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Urge",
                R.drawable.menuitem_08));
        urge.setItemVisible(true);
        return urge;
    }

    public MainMenuEntity getAdviceEntity() {
        MainMenuEntity advice = new MainMenuEntity();
        advice.setTag(TAG_ADVICE);
        advice.setItemNameResId(R.string.strSPmain);
        advice.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Advice",
                R.drawable.menuitem_06));
        advice.setItemVisible(true);
        return advice;
    }

    /**
     * Tag 12 with theme key "mainMenuIcon_DNA"; none of the three flavor lists here adds this
     * item.
     */
    public MainMenuEntity getDNAEntity() {
        MainMenuEntity dna = new MainMenuEntity();
        dna.setTag(TAG_DNA);
        dna.setItemNameResId(R.string.strDNA);
        dna.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_DNA",
                R.drawable.menuitem_13));
        dna.setItemVisible(true);
        return dna;
    }

    /**
     * Tagged TAG_PROGRESS but labelled with R.string.strMe and themed through the
     * "mainMenuIcon_Me" key.
     */
    public MainMenuEntity getProgressEntity() {
        MainMenuEntity progress = new MainMenuEntity();
        progress.setTag(TAG_PROGRESS);
        progress.setItemNameResId(R.string.strMe);
        progress.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Me",
                R.drawable.menuitem_01));
        progress.setItemVisible(true);
        return progress;
    }

    /**
     * Reached from getMainMenuListByFlavor only in the "secom" branch, where it is appended after
     * the default items.
     */
    public MainMenuEntity getAppointmentEntity() {
        MainMenuEntity appointment = new MainMenuEntity();
        appointment.setTag(TAG_APPOINTMENT);
        appointment.setItemNameResId(R.string.health_appointment);
        appointment.setItemImageBitmap(customThemeHelper.getBitmap("mainMenuIcon_Appointment",
                R.drawable.menuitem_15));
        appointment.setItemVisible(true);
        return appointment;
    }
}
