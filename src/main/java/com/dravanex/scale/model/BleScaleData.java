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
    private static double calcBmi(double weight, int heightCm) {
        if (weight <= 0 || heightCm <= 0) {
            return 0;
        }
        double m = heightCm / 100.0;
        return round1(weight / (m * m));
    }

    /**
     * Estimates the indicators from weight, height, age and gender alone, with no impedance.
     * {@code areaCode} is the caller's area code (8 for Asia, 1 otherwise). Body fat follows the
     * adult BMI equation of Deurenberg, Weststrate & Seidell (Br J Nutr 1991;65:105):
     * BF% = 1.20 BMI + 0.23 age - 10.8 sex - 5.4. Asians carry that fat at a BMI 1.9 kg/m² lower
     * (Chinese; Deurenberg, Yap & van Staveren, Int J Obes 1998;22:1164), so Asia adds 1.9 to the
     * BMI. The other indicators then follow as for a measurement, with the height²/R that the
     * fat-free mass equation of the athlete type needs to give this fat-free mass.
     */
    public void initWithAthlete(int areaCode, int height, int age, int gender, int athleteType) {
        bmi = calcBmi(weight, height);
        if (bmi <= 0) {
            return;
        }
        int male = gender == 1 ? 1 : 0;
        boolean athlete = athleteType == 1;
        double fat = 1.20 * (bmi + (areaCode == 8 ? 1.9 : 0)) + 0.23 * age - 10.8 * male - 5.4;
        double ffm = weight * (1 - fat / 100);
        // Each fat-free mass equation is linear in height²/R, so it inverts directly.
        fromFfm(ffm, (ffm - ffm(0, age, male, athlete)) / (athlete ? 0.327 : 0.394), age, male);
    }

    /**
     * Recomputes the indicators of this measurement for the user, in place: BMI from weight and
     * height, the rest from the impedance at 50 kHz. Without an impedance only the BMI changes.
     */
    public void calcSpecialtyBodyData(BleUser user) {
        if (user == null || user.getHeight() <= 0 || weight <= 0) {
            return;
        }
        int height = user.getHeight();
        bmi = calcBmi(weight, height);
        if (resistance50 <= 0) {
            return;
        }
        int male = user.getGender() == 1 ? 1 : 0;
        int age = user.calcAge();
        double ht2r = (double) height * height / resistance50;
        fromFfm(ffm(ht2r, age, male, user.getAthleteType() == 1), ht2r, age, male);
    }

    /** Fat-free mass (kg) from the impedance index ht2r = height²/R (cm²/ohm, 50 kHz). */
    private double ffm(double ht2r, int age, int male, boolean athlete) {
        if (athlete) {
            // Athletes: Matias et al., Int J Sports Med 2021;42:27 (4-compartment criterion).
            return -2.261 + 0.327 * ht2r + 0.525 * weight + 5.462 * male;
        }
        // Standing foot-to-foot BIA against DXA, as a bathroom scale measures: Wu et al., Nutr J 2015;14:52.
        return 13.055 + 0.394 * ht2r + 0.204 * weight - 0.136 * age + 8.125 * male;
    }

    /** Sets the indicators that follow from the fat-free mass; percentages are of body weight. */
    private void fromFfm(double ffm, double ht2r, int age, int male) {
        ffm = Math.max(0, Math.min(ffm, weight));
        double fat = weight - ffm;
        lbm = round1(ffm);
        bodyfat = percent(fat);
        // Water is 73.2 % of fat-free mass (Pace & Rathbun, J Biol Chem 1945;158:685).
        double tbw = 0.732 * ffm;
        water = percent(tbw);
        // Protein = 0.335 TBW - 2.53 (Beddoe & Hill 1985).
        protein = percent(Math.max(0, 0.335 * tbw - 2.53));
        // Bone mineral is 5.6 % of fat-free mass in the reference body (Brozek et al. 1963); the
        // rest of it is soft lean mass, reported as muscle mass.
        double boneMass = 0.056 * ffm;
        bone = round1(boneMass);
        muscleMass = round1(ffm - boneMass);
        // Skeletal muscle: Janssen et al., J Appl Physiol 2000;89:465.
        muscle = percent(Math.max(0, 0.401 * ht2r + 3.825 * male - 0.071 * age + 5.102));
        // Katch-McArdle: BMR = 370 + 21.6 FFM.
        bmr = (int) Math.round(370 + 21.6 * ffm);
        // Visceral fat is 10-20 % of body fat in men and 5-8 % in women (Wajchenberg, Endocr Rev
        // 2000;21:697); the midpoints split it from subcutaneous fat. The level is its mass in kg.
        double visceral = fat * (male == 1 ? 0.15 : 0.065);
        subfat = percent(fat - visceral);
        visfat = (int) Math.max(1, Math.round(visceral));
    }

    private double percent(double kg) {
        return round1(kg * 100 / weight);
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** A shallow copy, without a checked exception. */
    @Override
    public BleScaleData clone() {
        try {
            return (BleScaleData) super.clone();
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

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public void setPregnantWoman(boolean pregnantWoman) {
        this.pregnantWoman = pregnantWoman;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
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
