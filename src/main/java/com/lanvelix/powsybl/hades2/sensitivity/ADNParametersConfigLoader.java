/*
 * Builds the ADN sensitivity extension parameters from platform configuration. The AutoService
 * annotation registers it as a SensitivityAnalysisParameters.ConfigLoader service, which lets the
 * sensitivity framework discover it. load starts from an object holding the class defaults. Only
 * when the "hades2-default-sensitivity-parameters" module exists does it overwrite all six fields.
 * Each property missing from that module falls back to the same DEFAULT_* constant the field
 * already holds.
 */
package com.lanvelix.powsybl.hades2.sensitivity;

import com.google.auto.service.AutoService;
import com.powsybl.commons.config.ModuleConfig;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.sensitivity.SensitivityAnalysisParameters;

import java.util.Objects;

/**
 * @see ADNSensitivityAnalysisParameters
 */
@AutoService(value = SensitivityAnalysisParameters.ConfigLoader.class)
public class ADNParametersConfigLoader implements SensitivityAnalysisParameters.ConfigLoader<ADNSensitivityAnalysisParameters> {

    private static final String MODULE_NAME = "hades2-default-sensitivity-parameters";

    @Override
    public String getExtensionName() {
        // This string must equal ADNSensitivityAnalysisParameters.getName(); both return
        // "ADNSensitivityComputationParameters", which keeps the loaded extension and the
        // extension class consistent.
        return "ADNSensitivityComputationParameters";
    }

    @Override
    public String getCategoryName() {
        return "sensitivity-parameters";
    }

    @Override
    public Class<? super ADNSensitivityAnalysisParameters> getExtensionClass() {
        return ADNSensitivityAnalysisParameters.class;
    }

    @Override
    public ADNSensitivityAnalysisParameters load(PlatformConfig platformConfig) {
        Objects.requireNonNull(platformConfig);
        ADNSensitivityAnalysisParameters parameters = new ADNSensitivityAnalysisParameters();
        // An absent module becomes null, so the whole block is skipped and the constructor
        // defaults are returned unchanged.
        ModuleConfig moduleConfig = platformConfig.getOptionalModuleConfig(MODULE_NAME).orElse(null);
        if (moduleConfig != null) {
            parameters.setComputeInitialLoadflow(moduleConfig.getBooleanProperty("computeInitialLoadflow", ADNSensitivityAnalysisParameters.DEFAULT_COMPUTE_INITIAL_LOADFLOW));
            parameters.setComputeSensitivityToPsts(moduleConfig.getBooleanProperty("computeSensitivityToPsts", ADNSensitivityAnalysisParameters.DEFAULT_COMPUTE_SENSITIVITY_TO_PSTS));
            parameters.setComputeSensitivityToInjections(moduleConfig.getBooleanProperty("computeSensitivityToInjections", ADNSensitivityAnalysisParameters.DEFAULT_COMPUTE_SENSITIVITY_TO_INJECTIONS));
            // The key is spelled "equationTypePst", and its value must be an enum constant name,
            // FLOW_EQ or ANGLE_SHIFT_EQ.
            parameters.setEquationTypePST(moduleConfig.getEnumProperty("equationTypePst", ADNSensitivityAnalysisParameters.EquationTypePST.class, ADNSensitivityAnalysisParameters.DEFAULT_EQUATION_TYPE_PST));
            parameters.setResultsThreshold(moduleConfig.getFloatProperty("resultsThreshold", ADNSensitivityAnalysisParameters.DEFAULT_RESULTS_THRESHOLD));
            // Unlike the other properties, this one is read as an int, and its default is -1.
            parameters.setHubPtdf(moduleConfig.getIntProperty("hubPtdf", ADNSensitivityAnalysisParameters.DEFAULT_HUB_PTDF));
        }
        return parameters;
    }
}
