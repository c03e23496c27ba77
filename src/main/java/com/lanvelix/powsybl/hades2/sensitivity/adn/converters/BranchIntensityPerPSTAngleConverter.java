/*
 * Turns a branch-current sensitivity on a phase-shifting transformer angle into ADN inputs, and
 * reads its AC result back out. The transformer id goes through the mapper's QUADRIPOLE subset.
 * findVariable then takes the matching quadripole's phase-shifter pointer, while getVariableNum
 * hands back the quadripole number itself. The variable joins the "PSTs" regroup, listed in the
 * Hades phase-shifter regroup list with the phase-shifter entity type. Only AC results are read,
 * since findFunction refuses current functions in DC mode.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.sensitivity.SensitivityFactor;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionAcResult;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchIntensityPerPSTAngleConverter extends AbstractBranchIntensityPerVariableConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchIntensityPerPSTAngleConverter.class);

    private static final String PSTS_REGROUP_NAME = "PSTs";

    public BranchIntensityPerPSTAngleConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    @Override
    protected void findVariable(SensitivityFactor factor, Network network, DonneesADN data, AtomicBoolean variableFound, AtomicInteger variableNum) {
        TwoWindingsTransformer psth = network.getTwoWindingsTransformer(factor.getVariableId());
        try {
            int linePstNum = context.getMapper().getInt(ADNSubset.QUADRIPOLE, psth.getId());
            // The mapper number is 1-based, so number 5 reads list element 4; that quadripole's
            // phase-shifter pointer is the value stored.
            variableNum.set(data.getReseau().getDonneesQuadripoles().getQuadripole().get(linePstNum - 1).getPtrdepha());
            variableFound.set(true);
        } catch (IllegalStateException e) {
            // An unmapped transformer is only logged, and variableFound keeps its prior value.
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    protected String getRegroupName() {
        return PSTS_REGROUP_NAME;
    }

    @Override
    protected TypeEntite getTypeEntite() {
        return TypeEntite.ENTITE_DEPHASEUR;
    }

    @Override
    protected List<Integer> getRegroupsList(DonneesADN data) {
        return data.getModele().getEntrees().getEntreesHades().getRegTd();
    }

    @Override
    protected Integer getVariableNum(SensitivityFactor factor, Network network) {
        TwoWindingsTransformer psth = network.getTwoWindingsTransformer(factor.getVariableId());
        try {
            return context.getMapper().getInt(ADNSubset.QUADRIPOLE, psth.getId());
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
            // A null result means the transformer has no quadripole number.
            return null;
        }
    }

    @Override
    protected PerFunctionAcResult.ResultValues getResultValues(PerFunctionAcResult perFunctionAcResult, Integer variableNum) {
        // The AC result values are looked up by the number returned from getVariableNum.
        return perFunctionAcResult.getPSTValue(variableNum);
    }
}
