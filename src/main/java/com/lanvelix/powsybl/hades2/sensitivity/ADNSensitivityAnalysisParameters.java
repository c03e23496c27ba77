/*
 * Holds the ADN-specific options attached as an extension to SensitivityAnalysisParameters: three
 * on/off switches, the PST equation type, a results threshold and a hub index. Every field starts
 * at a package-private DEFAULT_* constant, and the config loader uses those same constants as
 * fallbacks, so changing a default affects both paths. Setters return this so calls can be
 * chained. The copy constructor duplicates all six fields, and toString prints them as a key/value
 * map.
 */
package com.lanvelix.powsybl.hades2.sensitivity;

import com.google.common.collect.ImmutableMap;
import com.powsybl.commons.extensions.AbstractExtension;
import com.powsybl.sensitivity.SensitivityAnalysisParameters;

import java.util.Objects;

public class ADNSensitivityAnalysisParameters extends AbstractExtension<SensitivityAnalysisParameters> {

    /**
     * The converter sends ordinal() to ADN rather than the name, so constant order is part of the
     * output: FLOW_EQ gives 0 and ANGLE_SHIFT_EQ gives 1, and reordering or inserting constants
     * changes what is written.
     */
    public enum EquationTypePST {
        FLOW_EQ,
        ANGLE_SHIFT_EQ
    }

    /**
     * These defaults are shared with ADNParametersConfigLoader, which passes them as fallbacks for
     * missing configuration keys.
     */
    static final boolean DEFAULT_COMPUTE_INITIAL_LOADFLOW = false;
    static final boolean DEFAULT_COMPUTE_SENSITIVITY_TO_PSTS = false;
    static final boolean DEFAULT_COMPUTE_SENSITIVITY_TO_INJECTIONS = false;
    static final EquationTypePST DEFAULT_EQUATION_TYPE_PST = EquationTypePST.ANGLE_SHIFT_EQ;
    static final float DEFAULT_RESULTS_THRESHOLD = 0.f;
    /**
     * The converter copies this value unchanged into ParamSensi.setHubPtdf.
     */
    static final int DEFAULT_HUB_PTDF = -1;

    private boolean computeInitialLoadflow = DEFAULT_COMPUTE_INITIAL_LOADFLOW;

    private boolean computeSensitivityToPsts = DEFAULT_COMPUTE_SENSITIVITY_TO_PSTS;

    private boolean computeSensitivityToInjections = DEFAULT_COMPUTE_SENSITIVITY_TO_INJECTIONS;

    private EquationTypePST equationTypePST = DEFAULT_EQUATION_TYPE_PST;

    private float resultsThreshold = DEFAULT_RESULTS_THRESHOLD;

    private int hubPtdf = DEFAULT_HUB_PTDF;

    @Override
    public String getName() {
        // This name must match ADNParametersConfigLoader.getExtensionName().
        return "ADNSensitivityComputationParameters";
    }

    public boolean isComputeInitialLoadflow() {
        return computeInitialLoadflow;
    }

    public ADNSensitivityAnalysisParameters setComputeInitialLoadflow(boolean computeInitialLoadflow) {
        this.computeInitialLoadflow = computeInitialLoadflow;
        return this;
    }

    public boolean isComputeSensitivityToPsts() {
        return computeSensitivityToPsts;
    }

    public ADNSensitivityAnalysisParameters setComputeSensitivityToPsts(boolean computeSensitivityToPsts) {
        this.computeSensitivityToPsts = computeSensitivityToPsts;
        return this;
    }

    public boolean isComputeSensitivityToInjections() {
        return computeSensitivityToInjections;
    }

    public ADNSensitivityAnalysisParameters setComputeSensitivityToInjections(boolean computeSensitivityToInjections) {
        this.computeSensitivityToInjections = computeSensitivityToInjections;
        return this;
    }

    public EquationTypePST getEquationTypePST() {
        return equationTypePST;
    }

    public ADNSensitivityAnalysisParameters setEquationTypePST(EquationTypePST equationTypePST) {
        // Null is rejected here because the converter calls ordinal() on this value, and
        // ImmutableMap in toString would reject a null entry.
        this.equationTypePST = Objects.requireNonNull(equationTypePST);
        return this;
    }

    public float getResultsThreshold() {
        return resultsThreshold;
    }

    public ADNSensitivityAnalysisParameters setResultsThreshold(float resultsThreshold) {
        this.resultsThreshold = resultsThreshold;
        return this;
    }

    public int getHubPtdf() {
        return hubPtdf;
    }

    public ADNSensitivityAnalysisParameters setHubPtdf(int hubPtdf) {
        this.hubPtdf = hubPtdf;
        return this;
    }

    public ADNSensitivityAnalysisParameters() {
    }

    /**
     * Each of the six fields is copied. A new field has to be added here, in toString and in the
     * config loader, or copies and configuration will silently miss it.
     */
    public ADNSensitivityAnalysisParameters(ADNSensitivityAnalysisParameters other) {
        Objects.requireNonNull(other);
        this.computeInitialLoadflow = other.computeInitialLoadflow;
        this.computeSensitivityToPsts = other.computeSensitivityToPsts;
        this.computeSensitivityToInjections = other.computeSensitivityToInjections;
        this.equationTypePST = other.equationTypePST;
        this.resultsThreshold = other.resultsThreshold;
        this.hubPtdf = other.hubPtdf;
    }

    @Override
    public String toString() {
        // ImmutableMap keeps insertion order, so the text lists the fields in declaration order,
        // for example {computeInitialLoadflow=false, ..., hubPtdf=-1} for defaults.
        ImmutableMap.Builder<String, Object> immutableMapBuilder = ImmutableMap.builder();
        immutableMapBuilder.put("computeInitialLoadflow", computeInitialLoadflow)
                .put("computeSensitivityToPsts", computeSensitivityToPsts)
                .put("computeSensitivityToInjections", computeSensitivityToInjections)
                .put("equationTypePST", equationTypePST)
                .put("resultsThreshold", resultsThreshold)
                .put("hubPtdf", hubPtdf);
        return immutableMapBuilder.build().toString();
    }

}
