package sdk.internal.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats a weight in kg for display in an internal scale unit (1 kg, 2 lb, 4 jin, 8 st:lb,
 * 16 st), with one decimal. Unknown units fall back to kg.
 */
public final class WeightFormatter {

    private static final double KG_PER_LB = 0.45359237;
    private static final double KG_PER_JIN = 0.5;
    private static final int LB_PER_ST = 14;

    private WeightFormatter() {
    }

    public static String format(double kg, int scaleUnit) {
        double lb = kg / KG_PER_LB;
        switch (scaleUnit) {
            case 2:
                return oneDecimal(lb).toPlainString();
            case 4:
                return oneDecimal(kg / KG_PER_JIN).toPlainString();
            case 8: {
                // Rounded as a whole first, so 13.96 lb shows as "1:0.0", never "0:14.0".
                BigDecimal total = oneDecimal(lb);
                BigDecimal[] stAndLb = total.divideAndRemainder(BigDecimal.valueOf(LB_PER_ST));
                return stAndLb[0].intValue() + ":" + stAndLb[1].toPlainString();
            }
            case 16:
                return oneDecimal(lb / LB_PER_ST).toPlainString();
            default:
                return oneDecimal(kg).toPlainString();
        }
    }

    private static BigDecimal oneDecimal(double value) {
        return new BigDecimal(String.valueOf(value)).setScale(1, RoundingMode.HALF_UP);
    }
}
