package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One measurement: the weight and impedance a scale sent and the body indicators worked out from
 * them. It travels inside ScaleMeasuredBean, hence Parcelable.
 */
public class BleScaleData implements Cloneable, Parcelable {
    private double weight; // kg
    private Date measureTime;
    private int method; // algorithm the indicators were computed with
    private double bodyfat; // %
    private double bmi;
    private int bmr; // kcal
    private double muscle;
    private double muscleMass; // kg
    private double lbm; // lean body mass, kg
    private double water;
    private double protein;
    private double bone; // kg
    private int visfat; // level
    private double subfat;
    private int bodyAge;
    private double score;
    private int bodyShape;
    private int heartRate;
    private double heartIndex;
    private int resistance50; // ohm, as used for the indicators
    private int resistance500;
    private int trueResistance50; // ohm, as the scale measured them
    private int trueResistance500;
    private boolean pregnantWoman;
    private double leftWeight; // kg
    private boolean measuredResistance; // a complete impedance measurement was taken

    public BleScaleData() {
    }

    /**
     * BMI = weight / height² (kg/m²), rounded to one decimal; 0 without a weight or height.
     */
    public static double calcBmi(double weight, int heightCm) {
        if (weight <= 0 || heightCm <= 0) {
            return 0;
        }
        double m = heightCm / 100.0;
        return Math.round(weight / (m * m) * 10) / 10.0;
    }

    /**
     * Estimates the indicators from weight, height, age, gender and athlete type alone, with no
     * impedance. {@code areaCode} is the caller's area code (8 for Asia, 1 otherwise).
     */
    public void initWithAthlete(int areaCode, int height, int age, int gender, int athleteType) {
        // body composition: see issue 6
        bmi = calcBmi(weight, height);
    }

    /**
     * Recomputes the indicators of this measurement for the user, in place.
     */
    public void calcSpecialtyBodyData(BleUser user) {
        // body composition: see issue 6
        if (user != null && user.getHeight() > 0) {
            bmi = calcBmi(weight, user.getHeight());
        }
    }

    /** A shallow copy (the time is copied too), without a checked exception. */
    @Override
    public BleScaleData clone() {
        try {
            BleScaleData copy = (BleScaleData) super.clone();
            copy.measureTime = measureTime == null ? null : new Date(measureTime.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public double getLbm() {
        return lbm;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public int getVisfat() {
        return visfat;
    }

    public void setVisfat(int visfat) {
        this.visfat = visfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public void setSubfat(double subfat) {
        this.subfat = subfat;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getTrueResistance50() {
        return trueResistance50;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public int getTrueResistance500() {
        return trueResistance500;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public boolean isPregnantWoman() {
        return pregnantWoman;
    }

    public void setPregnantWoman(boolean pregnantWoman) {
        this.pregnantWoman = pregnantWoman;
    }

    public double getLeftWeight() {
        return leftWeight;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
    }

    public boolean isMeasuredResistance() {
        return measuredResistance;
    }

    public void setMeasuredResistance(boolean measuredResistance) {
        this.measuredResistance = measuredResistance;
    }

    @Override
    public String toString() {
        return "BleScaleData{weight=" + weight + ", time=" + measureTime + ", method=" + method + ", bmi=" + bmi
                + ", bodyfat=" + bodyfat + ", r50=" + resistance50 + ", r500=" + resistance500
                + ", measuredResistance=" + measuredResistance + "}";
    }

    protected BleScaleData(Parcel in) {
        weight = in.readDouble();
        long time = in.readLong();
        measureTime = time == Long.MIN_VALUE ? null : new Date(time);
        method = in.readInt();
        bodyfat = in.readDouble();
        bmi = in.readDouble();
        bmr = in.readInt();
        muscle = in.readDouble();
        muscleMass = in.readDouble();
        lbm = in.readDouble();
        water = in.readDouble();
        protein = in.readDouble();
        bone = in.readDouble();
        visfat = in.readInt();
        subfat = in.readDouble();
        bodyAge = in.readInt();
        score = in.readDouble();
        bodyShape = in.readInt();
        heartRate = in.readInt();
        heartIndex = in.readDouble();
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        trueResistance50 = in.readInt();
        trueResistance500 = in.readInt();
        pregnantWoman = in.readByte() != 0;
        leftWeight = in.readDouble();
        measuredResistance = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        dest.writeLong(measureTime == null ? Long.MIN_VALUE : measureTime.getTime());
        dest.writeInt(method);
        dest.writeDouble(bodyfat);
        dest.writeDouble(bmi);
        dest.writeInt(bmr);
        dest.writeDouble(muscle);
        dest.writeDouble(muscleMass);
        dest.writeDouble(lbm);
        dest.writeDouble(water);
        dest.writeDouble(protein);
        dest.writeDouble(bone);
        dest.writeInt(visfat);
        dest.writeDouble(subfat);
        dest.writeInt(bodyAge);
        dest.writeDouble(score);
        dest.writeInt(bodyShape);
        dest.writeInt(heartRate);
        dest.writeDouble(heartIndex);
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(trueResistance50);
        dest.writeInt(trueResistance500);
        dest.writeByte((byte) (pregnantWoman ? 1 : 0));
        dest.writeDouble(leftWeight);
        dest.writeByte((byte) (measuredResistance ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
