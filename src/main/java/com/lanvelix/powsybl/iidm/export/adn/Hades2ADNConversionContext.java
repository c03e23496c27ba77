/*
 * Carries what one Hades2 conversion needs and what it leaves behind. As input it holds the mapper
 * and couplers flag of the base context, the computation type, the load flow parameters and an
 * optional contingencies provider. As output it holds the bus and contingency maps that the
 * converter fills. The mapper object is shared with the context it was built from, so numbers
 * given during conversion can be read back through either context.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.contingency.ContingenciesProvider;
import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Bus;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.security.SecurityAnalysisParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Context of one Hades2 computation: its type, its parameters and contingencies, and the buses
 * and contingencies that the conversion exported, keyed by id.
 */
public class Hades2ADNConversionContext extends ADNConversionContext {

    /**
     * Hades2ADNConverter accepts only LF and AS by name; SENSI_AS gets through only in a subclass
     * that widens isComputationTypeAvailable.
     */
    public enum TypeCalcul {
        LF,
        AS,
        SENSI_AS
    }

    private final TypeCalcul typeCalcul;

    /**
     * Defaults to new load flow parameters, so a context built from another context still has
     * some; the setter refuses null.
     */
    private LoadFlowParameters loadFlowParameters = new LoadFlowParameters();

    /**
     * May stay null, and then the converter exports no variantes, whatever the computation type.
     */
    private ContingenciesProvider contingenciesProvider;

    private final Map<String, Bus> buses = new HashMap<>();

    private final Map<String, Contingency> contingencies = new HashMap<>();

    public Hades2ADNConversionContext(TypeCalcul typeCalcul, ADNConversionContext context) {
        // The mapper is shared, not copied, and no contingencies provider is set.
        super(context.getMapper(), context.isWithCouplers());
        this.typeCalcul = Objects.requireNonNull(typeCalcul);
    }

    public Hades2ADNConversionContext(StringToIntMapper<ADNSubset> mapper, TypeCalcul typeCalcul, boolean withCouplers,
                                      LoadFlowParameters loadFlowParameters, ContingenciesProvider contingenciesProvider) {
        super(mapper, withCouplers);
        this.typeCalcul = Objects.requireNonNull(typeCalcul);
        setLoadFlowParameters(loadFlowParameters);
        this.contingenciesProvider = contingenciesProvider;
    }

    public TypeCalcul getTypeCalcul() {
        return typeCalcul;
    }

    public LoadFlowParameters getLoadFlowParameters() {
        return loadFlowParameters;
    }

    public void setLoadFlowParameters(LoadFlowParameters loadFlowParameters) {
        this.loadFlowParameters = Objects.requireNonNull(loadFlowParameters);
    }

    public void setSecurityAnalysisParameters(SecurityAnalysisParameters securityAnalysisParameters) {
        // Only the load flow parameters inside the security analysis parameters are kept.
        setLoadFlowParameters(securityAnalysisParameters.getLoadFlowParameters());
    }

    public ContingenciesProvider getContingenciesProvider() {
        return contingenciesProvider;
    }

    public void setContingenciesProvider(ContingenciesProvider contingenciesProvider) {
        this.contingenciesProvider = contingenciesProvider;
    }

    /**
     * The extension of the load flow parameters, or default values when it is missing.
     */
    public ADNLoadFlowParameters getAdnLoadFlowParameters() {
        ADNLoadFlowParameters parameters = loadFlowParameters.getExtension(ADNLoadFlowParameters.class);
        // When the extension is missing, each call returns a new default instance, so changes made
        // to that instance are not kept.
        return parameters != null ? parameters : new ADNLoadFlowParameters();
    }

    public Map<String, Bus> getBuses() {
        return buses;
    }

    /**
     * Filled by the converter with each contingency it turned into a variante, keyed by
     * contingency id.
     */
    public Map<String, Contingency> getContingencies() {
        return contingencies;
    }
}
