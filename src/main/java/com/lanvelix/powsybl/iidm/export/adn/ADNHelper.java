package com.lanvelix.powsybl.iidm.export.adn;

/**
 * Unit conversions from ADN values to powsybl ones.
 */
public final class ADNHelper {

    private ADNHelper() {
    }

    /**
     * ADN current unit (A * nominalV / 100) to A.
     */
    public static float currentFromAdn(float value, double nominalV) {
        return (float) (value * 100 / nominalV);
    }

    /**
     * % of the nominal voltage to kV.
     */
    public static float voltageFromAdn(float value, double nominalV) {
        return (float) (value * nominalV / 100);
    }

    /**
     * MW to A, at the DC voltage (kV) and power factor used for DC limits.
     */
    public static float currentFromAdnActivePower(float mw, double dcVoltage, float cosPhi) {
        return (float) (mw * 1000 / (Math.sqrt(3) * dcVoltage * cosPhi));
    }
}
