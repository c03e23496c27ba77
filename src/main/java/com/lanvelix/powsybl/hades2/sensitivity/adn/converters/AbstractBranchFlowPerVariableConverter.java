/*
 * Converts a sensitivity factor whose function is a branch active-power flow into ADN input data,
 * then turns the solver output back into a SensitivityValue. convert finds the branch through
 * SensitivityConversionUtils and the variable through the subclass hook findVariable. Only when
 * both are found does it mark the branch monitored and add the variable to the subclass regroup
 * list. toValue maps the same factor back to a branch number and a variable index. It then reads
 * the MW sensitivity and reference from either the DC or the AC per-branch results, depending on
 * the load-flow parameters in the shared context.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.hades2.sensitivity.adn.OrganizedAdnOutput;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionAcResult;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionDcResult;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sensibilité en d'un flux de branche (ligne, transfo, interconnexion, tieline) vis-à-vis
 * d'une variable indéfinie (définie par chaque convertisseur spécifique)
 *
 */
abstract class AbstractBranchFlowPerVariableConverter extends AbstractSensitivityFactorConverter {

    public AbstractBranchFlowPerVariableConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);

        // The atomic holders act as output parameters filled by findFunction; lineNum and lineType
        // stay at -1 if the branch is not resolved.
        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        // The boolean returned here is ignored, so the outcome depends only on functionFound, and
        // findVariable runs even for an unknown branch.
        SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context);

        AtomicBoolean variableFound = new AtomicBoolean(false);
        AtomicInteger variableNum = new AtomicInteger(-1);
        findVariable(factor, network, data, variableFound, variableNum);

        // Both lookups must succeed; otherwise data is left untouched and false tells the caller
        // the factor was not converted.
        if (functionFound.get() && variableFound.get()) {
            // The three-argument overload marks the branch in the base case and in every variant
            // already in data, adding each (num, type) pair only where it is absent.
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data);
            SensitivityConversionUtils.addVariableToSet(data, variableNum.get(), getRegroupName(), getTypeEntite(), getRegroupsList(data));
        }
        return functionFound.get() && variableFound.get();
    }

    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data, DonneesADN.Modele.Entrees.EntreesHades.Variante variant) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);

        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context);

        AtomicBoolean variableFound = new AtomicBoolean(false);
        AtomicInteger variableNum = new AtomicInteger(-1);
        findVariable(factor, network, data, variableFound, variableNum);

        if (functionFound.get() && variableFound.get()) {
            // Unlike the other overload, this marks only the given variant, or only the base case
            // when variant is null.
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data, variant);
            SensitivityConversionUtils.addVariableToSet(data, variableNum.get(), getRegroupName(), getTypeEntite(), getRegroupsList(data));
        }
        return functionFound.get() && variableFound.get();
    }

    /**
     * Implementations store the ADN number of the variable in variableNum and set variableFound to
     * true only on success.
     */
    protected abstract void findVariable(SensitivityFactor factor, Network network, DonneesADN data, AtomicBoolean variableFound, AtomicInteger variableNum);

    protected abstract String getRegroupName();

    protected abstract TypeEntite getTypeEntite();

    protected abstract List<Integer> getRegroupsList(DonneesADN data);

    /**
     * Must map the variable the same way findVariable does, or return null, which makes toValue
     * skip the factor.
     */
    protected abstract Integer getVariableNum(SensitivityFactor factor, Network network);

    protected abstract double getResultValue(PerFunctionDcResult results, Integer index);

    protected abstract PerFunctionAcResult.ResultValues getResultValues(PerFunctionAcResult results, Integer index);

    @Override
    public SensitivityValue toValue(SensitivityFactor factor, SensitivityVariableSet variableSet, int factorIndex, int contingencyIndex, Network network, OrganizedAdnOutput organizedAdnOutput) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(organizedAdnOutput);

        Branch<?> branch = network.getBranch(factor.getFunctionId());
        // checkBranch yields -1 for a branch it cannot map, and then no value is produced.
        int branchNum = SensitivityConversionUtils.checkBranch(branch, context);
        if (branchNum == -1) {
            return null;
        }
        Integer variableIndex = getVariableNum(factor, network);
        if (variableIndex == null) {
            // error managed in getVariableNum()
            return null;
        }
        double sensitivity;
        double functionReference;
        if (context.getLoadFlowParameters().isDc()) {
            // A branch missing from the output gets an empty result object, so the lookups below
            // run without a null check.
            PerFunctionDcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchDcResult(branchNum)).orElse(new PerFunctionDcResult());
            sensitivity = getResultValue(result, variableIndex);
            functionReference = result.getReferenceValue();
        } else {
            PerFunctionAcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchAcResult(branchNum)).orElse(new PerFunctionAcResult());
            // In AC mode only the MW component is kept, for both sensitivity and reference.
            sensitivity = getResultValues(result, variableIndex).getValMW();
            functionReference = result.getReferenceValue().getValMW();
        }
        return new SensitivityValue(factorIndex, contingencyIndex, sensitivity, functionReference);
    }
}
