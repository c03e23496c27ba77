/*
 * Converts a branch-flow sensitivity factor whose variable is a weighted set of generators and
 * loads (a linear GLSK) into ADN input data, then combines ADN results back into one
 * SensitivityValue. convert finds the monitored branch, maps each weighted variable to its ADN
 * Groupe or Conso through findVariable, and stores the generators and loads in two regroups named
 * after the set id with "---GSK" and "---LSK" suffixes. Each new regroup is also declared as an
 * Echange. toValue reads the exchange sensitivity of both regroups and weights them by the set's
 * total generator share and total load share. Generator shares are cached per set id in instance
 * state that persists across factors.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.IdentifiableType;
import com.powsybl.iidm.network.Injection;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.powsybl.sensitivity.WeightedSensitivityVariable;
import com.lanvelix.powsybl.adn.Conso;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.Groupe;
import com.lanvelix.powsybl.adn.Regroup;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.hades2.sensitivity.adn.OrganizedAdnOutput;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionAcResult;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionDcResult;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchFlowPerLinearGlskConverter extends AbstractSensitivityFactorConverter implements SensitivityFactorConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchFlowPerLinearGlskConverter.class);

    /**
     * Keyed by variable set id and never cleared, so a later set reusing an id gets the first
     * set's cached generator share.
     */
    private final Map<String, Double> gskSharePerFactorVariableId = new HashMap<>();

    public BranchFlowPerLinearGlskConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    /**
     * For each GLSK generator, get the corresponding ADN generator. Add all of these ADN generators to the GSK regroup.
     * For each LSK load, get the corresponding ADN load. Idem.
     */
    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);

        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context);

        // Creating two maps to store the equivalency between the ADN objects (generators, loads) and their associated GLSK weights.
        // Generators and loads are separately stacked in order to build the GSK and LSK regroups.
        Map<Object, Float> adnGeneratorEntities = new HashMap<>();
        // Keyed by the ADN object taken from the data lists, so a device listed twice resolves to
        // the same key and its later weight replaces the earlier one.
        Map<Object, Float> adnLoadEntities = new HashMap<>();
        AtomicBoolean variableFound = new AtomicBoolean(true);

        findVariable(sensitivityVariableSet, network, data, variableFound, adnGeneratorEntities, adnLoadEntities);

        if (functionFound.get() && variableFound.get()) {
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data);
            addEntitiesToRegroup(adnGeneratorEntities, data, getGskRegroupId(sensitivityVariableSet));
            addEntitiesToRegroup(adnLoadEntities, data, getLskRegroupId(sensitivityVariableSet));
        }

        return functionFound.get() && variableFound.get();
    }

    /**
     * For each GLSK generator, get the corresponding ADN generator. Add all of these ADN generators to the GSK regroup.
     * For each LSK load, get the corresponding ADN load. Idem.
     */
    @Override
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data, DonneesADN.Modele.Entrees.EntreesHades.Variante variant) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(data);

        AtomicBoolean functionFound = new AtomicBoolean(false);
        AtomicInteger lineNum = new AtomicInteger(-1);
        AtomicInteger lineType = new AtomicInteger(-1);
        SensitivityConversionUtils.findFunction(factor, network, functionFound, lineNum, lineType, context);

        // Creating two maps to store the equivalency between the ADN objects (generators, loads) and their associated GLSK weights.
        // Generators and loads are separately stacked in order to build the GSK and LSK regroups.
        Map<Object, Float> adnGeneratorEntities = new HashMap<>();
        Map<Object, Float> adnLoadEntities = new HashMap<>();
        AtomicBoolean variableFound = new AtomicBoolean(true);

        findVariable(sensitivityVariableSet, network, data, variableFound, adnGeneratorEntities, adnLoadEntities);

        if (functionFound.get() && variableFound.get()) {
            setAdnMonitoredBranch(lineNum.get(), lineType.get(), data, variant);
            addEntitiesToRegroup(adnGeneratorEntities, data, getGskRegroupId(sensitivityVariableSet));
            addEntitiesToRegroup(adnLoadEntities, data, getLskRegroupId(sensitivityVariableSet));
        }

        return functionFound.get() && variableFound.get();
    }

    /**
     * Stops at the first problem: a NaN or infinite weight, a null device, any type other than
     * GENERATOR or LOAD (dangling lines included), or a mapper IllegalStateException. Entries
     * added before the failure stay in the maps, but convert ignores them because variableFound is
     * then false.
     */
    private void findVariable(SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN data, AtomicBoolean variableFound, Map<Object, Float> adnGeneratorEntities, Map<Object, Float> adnLoadEntities) {
        for (WeightedSensitivityVariable weightedSensitivityVariable : sensitivityVariableSet.getVariables()) {
            Injection glskDevice = SensitivityConversionUtils.getInjectionFrom(network, weightedSensitivityVariable.getId());
            Float glskFactor = (float) weightedSensitivityVariable.getWeight();

            if (glskFactor == null || glskFactor.isNaN() || glskFactor.isInfinite() || glskDevice == null) {
                variableFound.set(false);
                break;
            }

            switch (glskDevice.getType()) {
                case GENERATOR:
                    try {
                        int groupeNum = context.getMapper().getInt(ADNSubset.GROUPE, glskDevice.getId());
                        // The mapper number is 1-based, so mapper number 1 reads the first Groupe
                        // in the list.
                        Groupe groupe = data.getReseau().getDonneesGroupes().getGroupe().get(groupeNum - 1);
                        adnGeneratorEntities.put(groupe, glskFactor);
                    } catch (IllegalStateException e) {
                        LOGGER.error(e.getMessage());
                        variableFound.set(false);
                    }
                    break;
                case LOAD:
                    try {
                        int consoNum = context.getMapper().getInt(ADNSubset.CONSO, glskDevice.getId());
                        Conso conso = data.getReseau().getDonneesConsos().getConso().get(consoNum - 1);
                        adnLoadEntities.put(conso, glskFactor);
                    } catch (IllegalStateException e) {
                        LOGGER.error(e.getMessage());
                        variableFound.set(false);
                    }
                    break;
                default:
                    variableFound.set(false);
            }
            if (!variableFound.get()) {
                break;
            }
        }
    }

    /** Add entities to the regroup with the given name.
     * If no regroup of the correct name exists, one will be created */
    private void addEntitiesToRegroup(Map<Object, Float> adnEntities, DonneesADN data, String regroupId) {
        // Get the regroup or create it if necessary
        if (adnEntities.isEmpty()) {
            return;
        }
        boolean toBeCreated = true;
        Regroup glskSet = new Regroup();
        int maxNum = 0;
        for (Regroup regroup : data.getModele().getEntrees().getEntreesHades().getRegroup()) {
            if (regroup.getNom().equals(regroupId)) {
                glskSet = regroup;
                toBeCreated = false;
                break;
            }
            // maxNum is used only when no regroup matched, so it is then the maximum over all
            // regroups. Existing nums 2 and 7 give a new num 8.
            maxNum = Math.max(maxNum, regroup.getNum());
        }

        // If toBeCreated, need to create the regroup and fill it with the entities
        if (toBeCreated) {
            glskSet.setNom(regroupId);
            glskSet.setNum(maxNum + 1);
            data.getModele().getEntrees().getEntreesHades().getRegroup().add(glskSet);

            for (Map.Entry<Object, Float> entity : adnEntities.entrySet()) {
                Regroup.Ouvragecoeff ouvragecoeff = new Regroup.Ouvragecoeff();
                if (entity.getKey() instanceof Groupe) {
                    Groupe groupe = (Groupe) entity.getKey();
                    ouvragecoeff.setOuvrage(groupe.getNum());
                    ouvragecoeff.setType(TypeEntite.ENTITE_GROUPE.value());
                } else if (entity.getKey() instanceof Conso) {
                    Conso conso = (Conso) entity.getKey();
                    ouvragecoeff.setOuvrage(conso.getNum());
                    ouvragecoeff.setType(TypeEntite.ENTITE_CONSO.value());
                } else {
                    throw new AssertionError("Incorrect device instance type");
                }

                // The GLSK weight becomes the active-power coefficient, and reactive power is
                // zeroed.
                ouvragecoeff.setCoeffp(entity.getValue());
                ouvragecoeff.setCoeffq(0.0f);

                glskSet.getOuvragecoeff().add(ouvragecoeff);
            }
            // The Echange takes the regroup's name, which is the key toValue passes to
            // getExchangeValue.
            DonneesADN.Modele.Entrees.EntreesHades.Echange echange = new DonneesADN.Modele.Entrees.EntreesHades.Echange();
            echange.setNom(glskSet.getNom());
            echange.setRegroup1(glskSet.getNum());
            data.getModele().getEntrees().getEntreesHades().getEchange().add(echange);
        }
    }

    @Override
    public SensitivityValue toValue(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, int factorIndex, int contingencyIndex, Network network, OrganizedAdnOutput organizedAdnOutput) {
        Objects.requireNonNull(factor);
        Objects.requireNonNull(organizedAdnOutput);

        Branch<?> branch = network.getBranch(factor.getFunctionId());
        int branchNum = SensitivityConversionUtils.checkBranch(branch, context);
        if (branchNum == -1) {
            return null;
        }

        // Retrieve the sensitivity of the GSK regroup minus the sensitivity of the LSK regroup times their corresponding
        // shares, in order to get the sensitivity of the zone.
        // We also gather the reference value of the function.
        double sensitivity;
        double functionReference;
        if (context.getLoadFlowParameters().isDc()) {
            // A missing DC result for the branch falls back to a fresh PerFunctionDcResult, whose
            // defaults then feed the formula.
            PerFunctionDcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchDcResult(branchNum)).orElse(new PerFunctionDcResult());
            sensitivity = getGskShare(sensitivityVariableSet, network) * result.getExchangeValue(getGskRegroupId(sensitivityVariableSet))
                    - getLskShare(sensitivityVariableSet, network) * result.getExchangeValue(getLskRegroupId(sensitivityVariableSet));
            functionReference = result.getReferenceValue();
        } else {
            // The AC path applies the same formula to the MW component of each exchange value.
            PerFunctionAcResult result = Optional.ofNullable(organizedAdnOutput.getPerBranchAcResult(branchNum)).orElse(new PerFunctionAcResult());
            sensitivity = getGskShare(sensitivityVariableSet, network) * result.getExchangeValue(getGskRegroupId(sensitivityVariableSet)).getValMW()
                    - getLskShare(sensitivityVariableSet, network) * result.getExchangeValue(getLskRegroupId(sensitivityVariableSet)).getValMW();
            functionReference = result.getReferenceValue().getValMW();
        }
        return new SensitivityValue(factorIndex, contingencyIndex, sensitivity, functionReference);
    }

    private String getGskRegroupId(SensitivityVariableSet variableSet) {
        // This suffix must match between convert, which names the regroup and Echange, and
        // toValue, which looks the exchange up.
        return variableSet.getId() + "---GSK";
    }

    private String getLskRegroupId(SensitivityVariableSet variableSet) {
        return variableSet.getId() + "---LSK";
    }

    /** Get total GSK share of a variable set, cached by variable set id */
    private double getGskShare(SensitivityVariableSet variableSet, Network network) {
        // Returns the cached share on later calls, so weights changed under the same set id are
        // not seen.
        if (gskSharePerFactorVariableId.containsKey(variableSet.getId())) {
            return gskSharePerFactorVariableId.get(variableSet.getId());
        }
        double gskShare = 0;
        for (WeightedSensitivityVariable weightedSensitivityVariable : variableSet.getVariables()) {
            Injection glskDevice = SensitivityConversionUtils.getInjectionFrom(network, weightedSensitivityVariable.getId());
            Float glskFactor = (float) weightedSensitivityVariable.getWeight();
            // A NaN or infinite weight or a null device ends the loop, and the share summed so far
            // is cached. A generator listed after that point is not counted.
            if (glskFactor == null || glskFactor.isNaN() || glskFactor.isInfinite() || glskDevice == null) {
                break;
            }
            boolean variableFound = true;
            switch (glskDevice.getType()) {
                case GENERATOR:
                    gskShare += glskFactor;
                    break;
                case LOAD:
                    break;
                default:
                    // A device type other than generator or load also ends the summation early.
                    // Loads are skipped without being added.
                    variableFound = false;
                    break;
            }
            if (!variableFound) {
                break;
            }
        }
        gskSharePerFactorVariableId.put(variableSet.getId(), gskShare);
        return gskShare;
    }

    /** Get total LSK share of a variable set, the sum of its load weights */
    private double getLskShare(SensitivityVariableSet variableSet, Network network) {
        // Generator weight 0.5 and load weight 0.3 give an LSK share of 0.3.
        double lskShare = 0;
        // Unlike getGskShare, this loop never stops early. Invalid entries are skipped unless they
        // are loads, so a NaN load weight makes the whole share NaN.
        for (WeightedSensitivityVariable weightedSensitivityVariable : variableSet.getVariables()) {
            Injection glskDevice = SensitivityConversionUtils.getInjectionFrom(network, weightedSensitivityVariable.getId());
            if (glskDevice != null && glskDevice.getType() == IdentifiableType.LOAD) {
                // Each weight is narrowed to float before being added, so the sum carries float
                // rounding per term.
                lskShare += (float) weightedSensitivityVariable.getWeight();
            }
        }
        return lskShare;
    }

}
