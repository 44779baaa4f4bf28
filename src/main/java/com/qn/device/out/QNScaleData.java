package com.qn.device.out;

import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.scale.model.BleScaleData;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One finished measurement: weight in kg, time, user, resistances and the body indicators, each
 * read with getItemValue(TYPE_...). Indicators the measurement does not carry (value 0) are left out, so
 * getItemValue returns 0 for them and getAllItem omits them.
 */
public class QNScaleData {

    public static final int TYPE_WEIGHT = 1;
    public static final int TYPE_BMI = 2;
    public static final int TYPE_BODYFAT = 3;
    public static final int TYPE_SUBFAT = 4;
    public static final int TYPE_VISFAT = 5;
    public static final int TYPE_WATER = 6;
    public static final int TYPE_MUSCLE = 7;
    public static final int TYPE_BONE = 8;
    public static final int TYPE_BMR = 9;
    public static final int TYPE_BODY_SHAPE = 10;
    public static final int TYPE_PROTEIN = 11;
    public static final int TYPE_LBM = 12;
    public static final int TYPE_MUSCLE_MASS = 13;
    public static final int TYPE_BODY_AGE = 14;
    public static final int TYPE_SCORE = 15;
    public static final int TYPE_HEART_RATE = 16;
    public static final int TYPE_HEART_INDEX = 17;

    private double weight;
    private Date measureTime;
    private QNUser user;
    private int resistance50;
    private int resistance500;
    private double height;
    private final Map<Integer, Double> items = new LinkedHashMap<>();

    /**
     * Body indicators estimated from weight, height, age and gender alone (no resistance).
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData data) {
        return fill(data, null);
    }

    QNScaleData fill(BleScaleData data, QNUser user) {
        this.user = user;
        weight = data.getWeight();
        measureTime = data.getMeasureTime();
        resistance50 = data.getResistance50();
        resistance500 = data.getResistance500();
        items.put(TYPE_WEIGHT, weight);
        item(TYPE_BMI, data.getBmi());
        item(TYPE_BODYFAT, data.getBodyfat());
        item(TYPE_SUBFAT, data.getSubfat());
        item(TYPE_VISFAT, data.getVisfat());
        item(TYPE_WATER, data.getWater());
        item(TYPE_MUSCLE, data.getMuscle());
        item(TYPE_BONE, data.getBone());
        item(TYPE_BMR, data.getBmr());
        item(TYPE_BODY_SHAPE, data.getBodyShape());
        item(TYPE_PROTEIN, data.getProtein());
        item(TYPE_LBM, data.getLbm());
        item(TYPE_MUSCLE_MASS, data.getMuscleMass());
        item(TYPE_BODY_AGE, data.getBodyAge());
        item(TYPE_SCORE, data.getScore());
        item(TYPE_HEART_RATE, data.getHeartRate());
        item(TYPE_HEART_INDEX, data.getHeartIndex());
        return this;
    }

    /** A height scale's result: height, weight, and body fat when the scale measured it (else 0). */
    QNScaleData fill(ScaleHeightBean bean, QNUser user) {
        BleScaleData data = new BleScaleData();
        data.setWeight(bean.getWeight());
        data.setBodyfat(bean.getBodyfat());
        data.setMeasureTime(bean.getMeasureDate());
        fill(data, user);
        height = bean.getHeight();
        return this;
    }

    private void item(int type, double value) {
        if (value != 0) items.put(type, value);
    }

    public double getWeight() {
        return weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public QNUser getUser() {
        return user;
    }

    /** Height in cm, measured by a height scale; 0 from other scales. */
    public double getHeight() {
        return height;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public double getItemValue(int type) {
        Double value = items.get(type);
        return value == null ? 0 : value;
    }

    /** Indicator type to value, in TYPE_ order. */
    public Map<Integer, Double> getAllItem() {
        return Collections.unmodifiableMap(items);
    }
}
