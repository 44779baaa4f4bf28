package sdk.internal.core.config;

/**
 * Maps a public QNUnit code (0 kg, 1 lb, 2 jin, 3 st:lb, 4 st) to the scale's internal unit
 * (1, 2, 4, 8, 16). Unknown codes fall back to kg.
 */
public final class UnitConverter {

    private UnitConverter() {
    }

    public static int toScaleUnit(int qnUnit) {
        return qnUnit >= 0 && qnUnit <= 4 ? 1 << qnUnit : 1;
    }
}
