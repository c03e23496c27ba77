/*
 * Extends the Hades2 ADN conversion context with what a sensitivity run needs: the factor reader,
 * the analysis parameters and, with the second constructor, indexed contingencies and factors.
 * That constructor numbers contingencies in provider order and factors in reader order. It then
 * files each factor under every contingency id the factor applies to, using the null key for the
 * base case. ADNSensitivityConverter.toValue later uses getFactorsForContingency, getFactorIndex
 * and getContingencyIndex to give results indices matching these numbers. The first constructor
 * leaves the maps empty and variableSets null.
 */
package com.lanvelix.powsybl.hades2.sensitivity;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.contingency.ContingenciesProvider;
import com.powsybl.contingency.Contingency;
import com.powsybl.contingency.ContingencyContextType;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityAnalysisParameters;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityFactorReader;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.lanvelix.powsybl.iidm.export.adn.ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class ADNSensitivityConversionContext extends Hades2ADNConversionContext {

    private final SensitivityFactorReader sensitivityFactorReader;

    private final SensitivityAnalysisParameters sensitivityAnalysisParameters;

    /**
     * ADNSensitivityConverter replaces this list through setFactors after it re-reads the factors.
     */
    private List<SensitivityFactor> factors = new ArrayList<>();

    /**
     * Entries are the same instances that are stored in factorsPerContingency, so lookups from the
     * lists returned by getFactorsForContingency always find their index.
     */
    private Map<SensitivityFactor, Integer> factorIndexes = new HashMap<>();

    private Map<Contingency, Integer> contingencyIndexes = new HashMap<>();

    /**
     * Maps contingency id to its factors, and the null key to the base-case factors. Lists keep
     * reader order.
     */
    private Map<String, List<SensitivityFactor>> factorsPerContingency = new HashMap<>();

    private List<SensitivityVariableSet> variableSets;

    /**
     * This constructor builds none of the indexes, so getFactorsForContingency returns null and
     * the index getters throw when the context was created this way.
     */
    public ADNSensitivityConversionContext(TypeCalcul typeCalcul, SensitivityAnalysisParameters sensitivityComputationParameters, SensitivityFactorReader sensitivityFactorReader,
                                           ADNConversionContext context) {
        super(typeCalcul, context);
        this.sensitivityAnalysisParameters = Objects.requireNonNull(sensitivityComputationParameters);
        this.sensitivityFactorReader = Objects.requireNonNull(sensitivityFactorReader);
        setLoadFlowParameters(sensitivityComputationParameters.getLoadFlowParameters());
    }

    public ADNSensitivityConversionContext(StringToIntMapper<ADNSubset> mapper, TypeCalcul typeCalcul,
                                           boolean withCouplers, SensitivityAnalysisParameters sensiParameters,
                                           SensitivityFactorReader sensitivityFactorReader,
                                           ContingenciesProvider contingenciesProvider,
                                           List<SensitivityVariableSet> variableSets,
                                           Network network) {
        super(mapper, typeCalcul, withCouplers, sensiParameters.getLoadFlowParameters(), contingenciesProvider);
        this.sensitivityFactorReader = Objects.requireNonNull(sensitivityFactorReader);
        this.sensitivityAnalysisParameters = Objects.requireNonNull(sensiParameters);

        this.variableSets = Objects.requireNonNull(variableSets);

        // An AtomicInteger serves as a mutable counter inside the lambda; the first contingency
        // gets 0, the next 1, and so on.
        AtomicInteger contingencyCounter = new AtomicInteger(0);
        contingenciesProvider.getContingencies(network).forEach(contingency -> {
            contingencyIndexes.put(contingency, contingencyCounter.getAndIncrement());
            factorsPerContingency.put(contingency.getId(), new ArrayList<>());
        });
        // The base-case list is added under the null key, which HashMap permits. It must exist
        // before the factor reader runs, because NONE and ALL factors are added to it.
        factorsPerContingency.put(null, new ArrayList<>());

        AtomicInteger factorCounter = new AtomicInteger(0);
        this.sensitivityFactorReader.read((functionType, functionId, variableType, variableId, variableSet, contingencyContext) -> {
            SensitivityFactor sensitivityFactor = new SensitivityFactor(functionType, functionId, variableType, variableId, variableSet, contingencyContext);
            factors.add(sensitivityFactor);
            factorIndexes.put(sensitivityFactor, factorCounter.getAndIncrement());

            // With contingencies c1 and c2, an ALL factor lands in three lists (c1, c2 and null),
            // a NONE factor only in null, and a SPECIFIC factor only in its own contingency's
            // list.
            if (contingencyContext.getContextType().equals(ContingencyContextType.ALL)) {
                for (Contingency contingency : contingencyIndexes.keySet()) {
                    factorsPerContingency.get(contingency.getId()).add(sensitivityFactor);
                }
                factorsPerContingency.get(null).add(sensitivityFactor);
            } else if (contingencyContext.getContextType().equals(ContingencyContextType.NONE)) {
                factorsPerContingency.get(null).add(sensitivityFactor);
            } else if (contingencyContext.getContextType().equals(ContingencyContextType.SPECIFIC)) {
                // The contingency id must be one the provider returned; otherwise get returns null
                // and add throws a NullPointerException.
                factorsPerContingency.get(contingencyContext.getContingencyId()).add(sensitivityFactor);
            }
        });

    }

    public SensitivityFactorReader getSensitivityFactorReader() {
        return sensitivityFactorReader;
    }

    public SensitivityAnalysisParameters getSensitivityAnalysisParameters() {
        return sensitivityAnalysisParameters;
    }

    /**
     * When no extension is attached, a fresh default object is returned each time and is not
     * stored on the parameters.
     */
    public ADNSensitivityAnalysisParameters getAdnSensitivityComputationParameters() {
        ADNSensitivityAnalysisParameters adnParameters = getSensitivityAnalysisParameters().getExtension(ADNSensitivityAnalysisParameters.class);
        return adnParameters == null ? new ADNSensitivityAnalysisParameters() : adnParameters;
    }

    public List<SensitivityFactor> getFactors() {
        return factors;
    }

    public List<SensitivityFactor> getFactorsForContingency(Contingency contingency) {
        if (Objects.isNull(contingency)) {
            return factorsPerContingency.get(null);
        } else {
            return factorsPerContingency.get(contingency.getId());
        }
    }

    public int getFactorIndex(SensitivityFactor sensitivityFactor) {
        // Unboxing the result throws a NullPointerException for a factor that the constructor did
        // not index.
        return factorIndexes.get(sensitivityFactor);
    }

    public void setFactors(List<SensitivityFactor> factors) {
        this.factors = factors;
    }

    public int getContingencyIndex(Contingency contingency) {
        // A contingency not returned by the provider yields null, and unboxing it throws a
        // NullPointerException.
        return contingencyIndexes.get(contingency);
    }

    public List<SensitivityVariableSet> getVariableSets() {
        return variableSets;
    }
}
