/*
 * Holds four Hades2 settings, attached to load flow parameters as an extension: the DC power
 * factor, a DC voltage mode and two DC voltage coefficients. Values start at their defaults and
 * can be read from a module configuration or from a plain property map, or set one at a time
 * through chained setters. Both loaders use the same four keys, and the JSON serializer writes
 * these names as its field names.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.config.ModuleConfig;
import com.powsybl.commons.extensions.AbstractExtension;
import com.powsybl.loadflow.LoadFlowParameters;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Hades2 specific load flow parameters, used to turn MW into A in DC: the power factor and how
 * the DC voltage is derived from the nominal voltage.
 */
public class ADNLoadFlowParameters extends AbstractExtension<LoadFlowParameters> {

    /**
     * With a power factor of 1, converting between MW and A treats all apparent power as active:
     * 1000 A at a DC voltage of 400 kV gives about 692.8 MW.
     */
    public static final float DEFAULT_DC_COSPHI = 1f;
    public static final String DEFAULT_DC_VOLTAGE_INIT_MODE = "V_NORMALISE_NDC";
    public static final float DEFAULT_DC_VOLTAGE_COEFF_400 = 1f;
    public static final float DEFAULT_DC_VOLTAGE_COEFF_225 = 1f;

    /**
     * Property keys shared by both load methods and by getSpecificParametersNames.
     */
    private static final String DC_COSPHI = "dcCosphi";
    private static final String DC_VOLTAGE_INIT_MODE = "dcVoltageInitMode";
    private static final String DC_VOLTAGE_COEFF_400 = "dcVoltageCoeff400";
    private static final String DC_VOLTAGE_COEFF_225 = "dcVoltageCoeff225";

    private float dcCosphi = DEFAULT_DC_COSPHI;
    private String dcVoltageInitMode = DEFAULT_DC_VOLTAGE_INIT_MODE;
    private float dcVoltageCoeff400 = DEFAULT_DC_VOLTAGE_COEFF_400;
    private float dcVoltageCoeff225 = DEFAULT_DC_VOLTAGE_COEFF_225;

    @Override
    public String getName() {
        return "ADNLoadFlowParameters";
    }

    /**
     * Reads the module's properties; a null module gives the default values.
     */
    public static ADNLoadFlowParameters load(ModuleConfig config) {
        ADNLoadFlowParameters parameters = new ADNLoadFlowParameters();
        if (config != null) {
            // Each property the module lacks keeps its default, so a partly filled module gives a
            // mix of configured and default values.
            parameters.setDcCosphi(config.getFloatProperty(DC_COSPHI, DEFAULT_DC_COSPHI))
                    .setDcVoltageInitMode(config.getStringProperty(DC_VOLTAGE_INIT_MODE, DEFAULT_DC_VOLTAGE_INIT_MODE))
                    .setDcVoltageCoeff400(config.getFloatProperty(DC_VOLTAGE_COEFF_400, DEFAULT_DC_VOLTAGE_COEFF_400))
                    .setDcVoltageCoeff225(config.getFloatProperty(DC_VOLTAGE_COEFF_225, DEFAULT_DC_VOLTAGE_COEFF_225));
        }
        return parameters;
    }

    /**
     * Reads the properties named by getSpecificParametersNames; the others keep their default.
     */
    public static ADNLoadFlowParameters load(Map<String, String> properties) {
        ADNLoadFlowParameters parameters = new ADNLoadFlowParameters();
        // Numeric values are parsed with Float.parseFloat, which throws NumberFormatException on
        // text that is not a number; the map itself must not be null.
        Optional.ofNullable(properties.get(DC_COSPHI)).ifPresent(value -> parameters.setDcCosphi(Float.parseFloat(value)));
        // The mode string is taken as given, with no check of its value.
        Optional.ofNullable(properties.get(DC_VOLTAGE_INIT_MODE)).ifPresent(parameters::setDcVoltageInitMode);
        Optional.ofNullable(properties.get(DC_VOLTAGE_COEFF_400)).ifPresent(value -> parameters.setDcVoltageCoeff400(Float.parseFloat(value)));
        Optional.ofNullable(properties.get(DC_VOLTAGE_COEFF_225)).ifPresent(value -> parameters.setDcVoltageCoeff225(Float.parseFloat(value)));
        return parameters;
    }

    public static List<String> getSpecificParametersNames() {
        // The returned list is immutable and names exactly the keys that load(Map) reads.
        return List.of(DC_COSPHI, DC_VOLTAGE_INIT_MODE, DC_VOLTAGE_COEFF_400, DC_VOLTAGE_COEFF_225);
    }

    public float getDcCosphi() {
        return dcCosphi;
    }

    /**
     * Each setter returns this, so that load can chain them.
     */
    public ADNLoadFlowParameters setDcCosphi(float dcCosphi) {
        this.dcCosphi = dcCosphi;
        return this;
    }

    public String getDcVoltageInitMode() {
        return dcVoltageInitMode;
    }

    public ADNLoadFlowParameters setDcVoltageInitMode(String dcVoltageInitMode) {
        this.dcVoltageInitMode = dcVoltageInitMode;
        return this;
    }

    public float getDcVoltageCoeff400() {
        return dcVoltageCoeff400;
    }

    public ADNLoadFlowParameters setDcVoltageCoeff400(float dcVoltageCoeff400) {
        this.dcVoltageCoeff400 = dcVoltageCoeff400;
        return this;
    }

    public float getDcVoltageCoeff225() {
        return dcVoltageCoeff225;
    }

    public ADNLoadFlowParameters setDcVoltageCoeff225(float dcVoltageCoeff225) {
        this.dcVoltageCoeff225 = dcVoltageCoeff225;
        return this;
    }
}
