/*
 * Checks body composition from QNScaleStoreData.generateScaleData and from
 * QNBleApi.physiqueCalculation for a 70 kg, 175 cm user aged 30. Most values are checked against
 * plausible ranges rather than exact numbers; BMI and the weight-only fat estimate are checked
 * exactly. user builds through the full buildUser overload with no shape and no goal, and measure
 * feeds one resistance at both frequencies. SdkConfig.physiqueSupported is static, so it is reset
 * to false before and after each test to keep the feature from leaking between tests.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import sdk.internal.core.util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class BodyCompositionTest {

    private QNBleApi api;

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
        // Each test starts with the physique feature off, so physiqueCalculation begins refused.
        SdkConfig.physiqueSupported = false;
    }

    @After
    public void tearDown() {
        SdkConfig.physiqueSupported = false;
    }

    private QNUser user(String gender, int athleteType) {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        // Ten extra days put the birthday safely in the past, so the age works out to exactly 30
        // whatever the run date.
        born.add(Calendar.DAY_OF_MONTH, -10);
        QNUser user = api.buildUser("u1", 175, gender, born.getTime(), athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, (code, msg) -> { });
        // The callback given to buildUser is ignored, so a failed build shows up here as null.
        assertNotNull(user);
        return user;
    }

    /** A stored measurement of 70 kg, as the app hands it back for its indicators. */
    private QNScaleData measure(QNUser user, int resistance) {
        QNScaleStoreData data = new QNScaleStoreData();
        data.setUser(user);
        data.setWeight(70);
        data.setMeasureTime(new Date());
        // Equal resistances at 50 and 500 keep the frequencies from adding any difference.
        data.setResistance50(resistance);
        data.setResistance500(resistance);
        return data.generateScaleData();
    }

    private static void assertIn(double low, double high, double value) {
        // On failure, the message gives the value and the range it missed.
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void measurementWithImpedanceCarriesBodyIndicators() {
        QNUser user = user("male", 0);
        QNScaleData data = measure(user, 500);

        // 70 / 1.75² = 22.857, so the tight tolerance expects BMI rounded to 22.9.
        assertEquals(22.9, data.getItemValue(QNScaleData.TYPE_BMI), 0.001);
        double fat = data.getItemValue(QNScaleData.TYPE_BODYFAT);
        assertIn(15, 25, fat);
        assertIn(50, 65, data.getItemValue(QNScaleData.TYPE_WATER));
        assertIn(35, 50, data.getItemValue(QNScaleData.TYPE_MUSCLE));
        assertIn(13, 20, data.getItemValue(QNScaleData.TYPE_PROTEIN));
        assertIn(2.5, 4, data.getItemValue(QNScaleData.TYPE_BONE));
        assertIn(1400, 1900, data.getItemValue(QNScaleData.TYPE_BMR));
        assertIn(1, 5, data.getItemValue(QNScaleData.TYPE_VISFAT));
        // Subcutaneous fat must lie between 70% and 100% of total body fat.
        assertIn(fat * 0.7, fat, data.getItemValue(QNScaleData.TYPE_SUBFAT));
        double lbm = data.getItemValue(QNScaleData.TYPE_LBM);
        // Lean mass is weight minus fat mass: at 20% fat, 70 × 0.8 = 56 kg, within 0.1.
        assertEquals(70 * (1 - fat / 100), lbm, 0.1);
        // Muscle mass must lie between 90% and 100% of lean mass.
        assertIn(lbm * 0.9, lbm, data.getItemValue(QNScaleData.TYPE_MUSCLE_MASS));

        // A higher impedance means less conducting lean tissue, so more fat.
        assertTrue(measure(user, 600).getItemValue(QNScaleData.TYPE_BODYFAT) > fat + 2);
        // Athletes have their own fat-free mass equation, which gives them less fat at the same impedance.
        assertTrue(measure(user("male", 1), 500).getItemValue(QNScaleData.TYPE_BODYFAT) < fat - 2);
    }

    @Test
    public void measurementWithoutImpedanceCarriesWeightAndBmiOnly() {
        QNScaleData data = measure(user("female", 0), 0);

        // A resistance of 0 leaves only the weight and BMI keys.
        assertEquals(Set.of(QNScaleData.TYPE_WEIGHT, QNScaleData.TYPE_BMI), data.getAllItem().keySet());
    }

    @Test
    public void physiqueCalculationNeedsTheFeatureAndEstimatesFromWeight() {
        QNUser user = user("female", 0);
        int other = QNAreaType.AreaTypeOther.getCode();
        // While the feature is off, physiqueCalculation returns null.
        assertNull(api.physiqueCalculation(user, other, 70, new Date()));

        SdkConfig.physiqueSupported = true;
        QNScaleData data = api.physiqueCalculation(user, other, 70, new Date());
        assertNotNull(data);
        assertEquals(22.9, data.getItemValue(QNScaleData.TYPE_BMI), 0.001);
        // Deurenberg 1991: 1.2 * 22.9 + 0.23 * 30 - 5.4 for a woman of 30.
        double fat = data.getItemValue(QNScaleData.TYPE_BODYFAT);
        // 27.48 + 6.9 − 5.4 = 28.98.
        assertEquals(28.98, fat, 0.1);
        assertIn(40, 60, data.getItemValue(QNScaleData.TYPE_WATER));
        assertIn(25, 45, data.getItemValue(QNScaleData.TYPE_MUSCLE));
        assertIn(1300, 1600, data.getItemValue(QNScaleData.TYPE_BMR));
        // An estimate made from weight carries no impedance.
        assertEquals(0, data.getResistance50());
        // Asians carry more fat at the same BMI.
        double asia = api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 70, new Date())
                .getItemValue(QNScaleData.TYPE_BODYFAT);
        // The Asia result must exceed the other-region value by 1.2 × 1.9 = 2.28 points, so 28.98
        // becomes about 31.26.
        assertEquals(fat + 1.2 * 1.9, asia, 0.1);
    }
}
