/*
 * Converts a sensitivity factor whose function is a branch current into ADN input data, and maps
 * the solver output back to a SensitivityValue rescaled from per-unit. Both convert overloads stop
 * early when findFunction reports failure, then ask the subclass hook findVariable for the
 * variable number. The branch is marked monitored and the variable added to the subclass regroup
 * list only when both lookups succeed. toValue depends on the load-flow mode in the shared
 * context. In DC mode it logs an error and returns NaN values; in AC mode it reads the per-branch
 * AC result and rescales the current with the nominal voltage on side 1.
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

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sensibilité en d'un courant de branche (ligne, transfo, interconnexion, tieline) vis-à-vis
 * d'une variable indéfinie (définie par chaque convertisseur spécifique)
 *
 */
abstract class AbstractBranchIntensityPerVariableConverter extends AbstractSensitivityFactorConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBranchIntensityPerVariableConverter.class);

    protected AbstractBranchIntensityPerVariableConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);

        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        // Returning as soon as findFunction fails skips findVariable, so its mapper lookup and
        // logging never run for an unknown branch.
        if (!SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context)) {
            return false;
        }

        AtomicBoolean variableFound = new AtomicBoolean(false);
        AtomicInteger variableNum = new AtomicInteger(-1);
        findVariable(factor, network, data, variableFound, variableNum);

        // Both flags must be true; otherwise data is left as it was and false tells the caller the
        // factor was not converted.
        if (functionFound.get() && variableFound.get()) {
            // Marks the branch in the base case and in every existing variant, adding each (num,
            // type) pair at most once per list.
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
        if (!SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context)) {
            return false;
        }

        AtomicBoolean variableFound = new AtomicBoolean(false);
        AtomicInteger variableNum = new AtomicInteger(-1);
        findVariable(factor, network, data, variableFound, variableNum);

        if (functionFound.get() && variableFound.get()) {
            // Only the given variant is marked, or the base case alone when variant is null.
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data, variant);
            SensitivityConversionUtils.addVariableToSet(data, variableNum.get(), getRegroupName(), getTypeEntite(), getRegroupsList(data));
        }
        return functionFound.get() && variableFound.get();
    }

    protected abstract void findVariable(SensitivityFactor factor, Network network, DonneesADN data, AtomicBoolean variableFound, AtomicInteger variableNum);

    protected abstract String getRegroupName();

    protected abstract TypeEntite getTypeEntite();

    protected abstract List<Integer> getRegroupsList(DonneesADN data);

    /**
     * Returns null after logging when the variable cannot be mapped; toValue then produces no
     * value for the factor.
     */
    protected abstract Integer getVariableNum(SensitivityFactor factor, Network network);

    protected abstract PerFunctionAcResult.ResultValues getResultValues(PerFunctionAcResult results, Integer index);

    @Override
    public SensitivityValue toValue(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, int factorIndex, int contingencyIndex, Network network, OrganizedAdnOutput organizedAdnOutput) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(organizedAdnOutput);

        // Kept both for checkBranch and for the nominal voltage read in convertPuToA.
        Branch branch = network.getBranch(factor.getFunctionId());
        // The DC test comes before checkBranch and getVariableNum, so in DC mode even an
        // unmappable branch or variable yields a NaN value rather than null.
        if (context.getLoadFlowParameters().isDc()) {
            // impossible to get the results of Intensity in DC mode, set NaN values and log it.
            LOGGER.error("Impossible to get result for com.lanvelix.powsybl.hades2.sensitivity of the intensity on line {} " +
                "because the intensity is not available in DC mode.", factor.getFunctionId());

            // A value is still returned with NaN sensitivity and reference, unlike the null
            // returned for mapping failures below.
            return new SensitivityValue(factorIndex, contingencyIndex, Double.NaN, Double.NaN);
        }
        int branchNum = SensitivityConversionUtils.checkBranch(branch, context);
        if (branchNum == -1) {
            return null;
        }
        Integer variableIndex = getVariableNum(factor, network);
        if (variableIndex == null) {
            // error managed in getVariableNum()
            return null;
        }
        // A branch missing from the output falls back to an empty AC result instead of null.
        PerFunctionAcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchAcResult(branchNum)).orElse(new PerFunctionAcResult());
        // Sensitivity and reference are both rescaled with the same branch, so they stay in the
        // same unit.
        double sensitivity = convertPuToA(getResultValues(result, variableIndex).getValA(), branch);
        double functionReference = convertPuToA(result.getReferenceValue().getValA(), branch);
        return new SensitivityValue(factorIndex, contingencyIndex, sensitivity, functionReference);
    }

    /**
     * Multiplies by 100 and divides by the nominal voltage of the side-1 voltage level; for
     * example, 0.5 with a nominal voltage of 400 gives 0.5 * 100 / 400 = 0.125.
     */
    private double convertPuToA(double intensityPu, Branch referenceBranch) {
        // Only terminal 1 is read, so on a transformer the result depends on which end is side 1.
        double vNom = referenceBranch.getTerminal1().getVoltageLevel().getNominalV();
        return intensityPu * 100 / vNom;
    }
}
