/*
 * Turns a branch-active-power sensitivity on a phase-shifting transformer angle into ADN inputs,
 * and reads its DC or AC result back out. Each hook supplies one piece for the parent converter:
 * the transformer's entity number, the "PSTs" regroup name, the phase-shifter entity type, the
 * Hades regroup list it joins, and the per-variable result lookups. Every number starts from the
 * context's mapper under the QUADRIPOLE subset, keyed by the transformer id. An id with no mapping
 * is logged and not rethrown.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.sensitivity.SensitivityFactor;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionAcResult;
import com.lanvelix.powsybl.hades2.sensitivity.adn.PerFunctionDcResult;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchFlowPerPSTAngleConverter extends AbstractBranchFlowPerVariableConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchFlowPerPSTAngleConverter.class);

    private static final String PSTS_REGROUP_NAME = "PSTs";

    public BranchFlowPerPSTAngleConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    @Override
    protected void findVariable(SensitivityFactor factor, Network network, DonneesADN data, AtomicBoolean variableFound, AtomicInteger variableNum) {
        TwoWindingsTransformer psth = network.getTwoWindingsTransformer(factor.getVariableId());
        try {
            // The mapper number is 1-based: number 3 reads element 2 of the quadripole list. That
            // element's phase-shifter pointer, not the quadripole number, becomes the variable
            // number.
            int linePstNum = context.getMapper().getInt(ADNSubset.QUADRIPOLE, psth.getId());
            variableNum.set(data.getReseau().getDonneesQuadripoles().getQuadripole().get(linePstNum - 1).getPtrdepha());
            variableFound.set(true);
        } catch (IllegalStateException e) {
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
            // This returns the quadripole number itself, unlike findVariable, which stores the
            // phase-shifter pointer.
            return context.getMapper().getInt(ADNSubset.QUADRIPOLE, psth.getId());
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
            // A null result is how the caller learns the transformer has no quadripole number.
            return null;
        }
    }

    @Override
    protected double getResultValue(PerFunctionDcResult perFunctionDcResult, Integer variableNum) {
        // The DC result is read by the same number getVariableNum returned.
        return perFunctionDcResult.getPSTValue(variableNum);
    }

    @Override
    protected PerFunctionAcResult.ResultValues getResultValues(PerFunctionAcResult perFunctionAcResult, Integer variableNum) {
        return perFunctionAcResult.getPSTValue(variableNum);
    }
}
