/*
 * Converts a branch-flow sensitivity factor whose variable is a single generator, load or dangling
 * line into ADN input data, then turns the ADN output back into a SensitivityValue. Each convert
 * overload finds the monitored branch through SensitivityConversionUtils.findFunction and the
 * injection's ADN number through findVariable, both reporting through atomic out-parameters. Only
 * when both are found does it mark the branch as monitored and add the injection to a "Generators"
 * or "Loads" regroup that is listed among the regroups to test. The two overloads differ only in
 * whether the monitored branch is recorded against a variant. toValue maps the branch and the
 * injection back to their numbers and reads the DC or AC per-branch result, negating load values.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.DanglingLine;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.Injection;
import com.powsybl.iidm.network.Load;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.Regroup;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.hades2.sensitivity.adn.OrganizedAdnOutput;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionAcResult;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionDcResult;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchFlowPerInjectionIncreaseConverter extends AbstractSensitivityFactorConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchFlowPerInjectionIncreaseConverter.class);
    /**
     * Regroups are recognised by name alone, so these two names are shared between
     * isSetOkForInjection and addInjectionToTest and must stay identical in both.
     */
    private static final String LOAD_REGROUP_NAME = "Loads";
    private static final String GEN_REGROUP_NAME = "Generators";
    private static final String ERROR_MESSAGE = "Injection should be a generator, a load or a dangling line";

    public BranchFlowPerInjectionIncreaseConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    /**
     * Dangling lines are treated as loads here, so they share the "Loads" regroup with real loads.
     */
    private boolean isSetOkForInjection(Regroup set, Injection injection) {
        boolean isGeneratorSetForGenerator = injection instanceof Generator && set.getNom().equals(GEN_REGROUP_NAME);
        boolean isLoadSetForLoad = (injection instanceof Load || injection instanceof DanglingLine) && set.getNom().equals(LOAD_REGROUP_NAME);
        return isGeneratorSetForGenerator || isLoadSetForLoad;
    }

    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);
        // A null injection or one of another type fails every instanceof test in findVariable and
        // raises an AssertionError, which its IllegalStateException catch does not intercept.
        Injection injection = SensitivityConversionUtils.getInjectionFrom(network, factor.getVariableId());
        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context);

        AtomicBoolean variableFound = new AtomicBoolean(false);
        AtomicInteger injNum = new AtomicInteger(-1);
        AtomicInteger injType = new AtomicInteger(-1);
        findVariable(injection, data, variableFound, injNum, injType);
        // Nothing is written to the ADN data unless both lookups succeed, so a failed factor
        // leaves the data untouched.
        if (functionFound.get() && variableFound.get()) {
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data);
            addInjectionToTest(injection, data, injNum.get(), injType.get());
        }
        return functionFound.get() && variableFound.get();
    }

    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data, DonneesADN.Modele.Entrees.EntreesHades.Variante variant) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);
        Injection injection = SensitivityConversionUtils.getInjectionFrom(network, factor.getVariableId());
        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context);

        AtomicBoolean variableFound = new AtomicBoolean(false);
        AtomicInteger injNum = new AtomicInteger(-1);
        AtomicInteger injType = new AtomicInteger(-1);
        findVariable(injection, data, variableFound, injNum, injType);
        if (functionFound.get() && variableFound.get()) {
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data, variant);
            addInjectionToTest(injection, data, injNum.get(), injType.get());
        }
        return functionFound.get() && variableFound.get();
    }

    /**
     * Find injection in ADN data and store its ADN number and entity type.
     */
    private void findVariable(Injection injection, DonneesADN data, AtomicBoolean variableFound, AtomicInteger injNum, AtomicInteger injType) {
        try {
            if (injection instanceof Generator) {
                int grpInjNum = context.getMapper().getInt(ADNSubset.GROUPE, injection.getId());
                injNum.set(data.getReseau().getDonneesGroupes().getGroupe().get(grpInjNum - 1).getNum());
                injType.set(TypeEntite.ENTITE_GROUPE.value());
                variableFound.set(true);
            } else if (injection instanceof Load || injection instanceof DanglingLine) {
                int loadInjNum = context.getMapper().getInt(ADNSubset.CONSO, injection.getId());
                injNum.set(data.getReseau().getDonneesConsos().getConso().get(loadInjNum - 1).getNum());
                injType.set(TypeEntite.ENTITE_CONSO.value());
                variableFound.set(true);
            } else {
                throw new AssertionError(ERROR_MESSAGE);
            }
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Add injection on the correct regroup to monitor it. If no regroup of the correct type exists, one will be created
     */
    private void addInjectionToTest(Injection injection, DonneesADN data, int injNum, int injType) {
        boolean toBeCreated;

        // Get the regroup or create it if necessary
        toBeCreated = true;
        // This fresh Regroup is kept only when no matching regroup exists. Otherwise it is
        // replaced by the existing one.
        Regroup injSet = new Regroup();
        int maxNum = 0;
        for (Regroup regroup : data.getModele().getEntrees().getEntreesHades().getRegroup()) {
            if (isSetOkForInjection(regroup, injection)) {
                injSet = regroup;
                toBeCreated = false;
                break;
            }
            // maxNum covers only regroups scanned before a match, but it is used only when there
            // is no match, by which time it covers all of them. For example, existing nums 1 and 4
            // give a new regroup num 5, and an empty list gives 1.
            maxNum = Math.max(maxNum, regroup.getNum());
        }
        if (toBeCreated) {
            if (injection instanceof Generator) {
                injSet.setNom(GEN_REGROUP_NAME);
            } else if (injection instanceof Load || injection instanceof DanglingLine) {
                injSet.setNom(LOAD_REGROUP_NAME);
            } else {
                throw new AssertionError(ERROR_MESSAGE);
            }
            injSet.setNum(maxNum + 1);
            data.getModele().getEntrees().getEntreesHades().getRegroup().add(injSet);
        }

        // Add the injection in the regroup if it is not already there
        toBeCreated = true;
        // Entries are matched on the pair (ADN number, entity type), so repeated factors for the
        // same injection do not add duplicates.
        for (Regroup.Ouvragecoeff ouvragecoeff : injSet.getOuvragecoeff()) {
            if (ouvragecoeff.getOuvrage() == injNum && ouvragecoeff.getType() == injType) {
                toBeCreated = false;
                break;
            }
        }
        if (toBeCreated) {
            Regroup.Ouvragecoeff ouvragecoeff = new Regroup.Ouvragecoeff();
            ouvragecoeff.setOuvrage(injNum);
            ouvragecoeff.setType(injType);
            // P coefficient 1 and Q coefficient 0 make the regroup represent a unit active-power
            // change of this injection.
            ouvragecoeff.setCoeffp(1.0f);
            ouvragecoeff.setCoeffq(0.0f);
            injSet.getOuvragecoeff().add(ouvragecoeff);
        }

        // Add the regroup to the list of the regroups to be tested
        toBeCreated = true;
        // RegInj stores regroup numbers, not names, so membership is checked by num.
        for (int setNum : data.getModele().getEntrees().getEntreesHades().getRegInj()) {
            if (setNum == injSet.getNum()) {
                toBeCreated = false;
                break;
            }
        }
        if (toBeCreated) {
            data.getModele().getEntrees().getEntreesHades().getRegInj().add(injSet.getNum());
        }
    }

    @Override
    public SensitivityValue toValue(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, int factorIndex, int contingencyIndex, Network network, OrganizedAdnOutput organizedAdnOutput) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(organizedAdnOutput);

        Branch branch = network.getBranch(factor.getFunctionId());
        Injection injection = SensitivityConversionUtils.getInjectionFrom(network, factor.getVariableId());

        int branchNum = SensitivityConversionUtils.checkBranch(branch, context);
        if (branchNum == -1) {
            return null;
        }

        // Get the sensitivity of the injection
        double sensitivity;
        double functionReference;
        int injNum = -1;
        boolean variableFound = false;
        try {
            if (injection instanceof Generator) {
                // Unlike convert, this uses the mapper number itself as the key into the
                // per-branch result.
                injNum = context.getMapper().getInt(ADNSubset.GROUPE, injection.getId());
                variableFound = true;
            } else if (injection instanceof Load || injection instanceof DanglingLine) {
                injNum = context.getMapper().getInt(ADNSubset.CONSO, injection.getId());
                variableFound = true;
            } else {
                throw new AssertionError(ERROR_MESSAGE);
            }
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
        }

        if (!variableFound) {
            return null;
        } else {
            if (context.getLoadFlowParameters().isDc()) {
                // A branch with no DC result falls back to a freshly constructed
                // PerFunctionDcResult instead of failing, so its values come from that object's
                // defaults.
                PerFunctionDcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchDcResult(branchNum)).orElse(new PerFunctionDcResult());
                if (injection instanceof Generator) {
                    sensitivity = result.getGenerationValue(injNum);
                } else if (injection instanceof Load || injection instanceof DanglingLine) {
                    // The load value is negated, so an ADN load value of 0.2 is returned as -0.2.
                    sensitivity = -result.getLoadValue(injNum);
                } else {
                    throw new AssertionError(ERROR_MESSAGE);
                }
                functionReference = result.getReferenceValue();
            } else {
                // The AC path mirrors the DC one but reads the MW component of each value.
                PerFunctionAcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchAcResult(branchNum)).orElse(new PerFunctionAcResult());
                if (injection instanceof Generator) {
                    sensitivity = result.getGenerationValue(injNum).getValMW();
                } else if (injection instanceof Load || injection instanceof DanglingLine) {
                    sensitivity = -result.getLoadValue(injNum).getValMW();
                } else {
                    throw new AssertionError(ERROR_MESSAGE);
                }
                functionReference = result.getReferenceValue().getValMW();
            }
            return new SensitivityValue(factorIndex, contingencyIndex, sensitivity, functionReference);
        }
    }
}
