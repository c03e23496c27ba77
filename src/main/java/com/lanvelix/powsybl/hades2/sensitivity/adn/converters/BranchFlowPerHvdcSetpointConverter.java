/*
 * Supplies the HVDC-specific hooks for branch-flow sensitivities whose variable is the
 * active-power setpoint of an HVDC line. findVariable and getVariableNum both resolve the line
 * from the factor's variable id. Both then map that id to an ADN number in the VSC subset through
 * the context mapper. As a result, the number registered during conversion is the same index later
 * used to read HVDC values from the DC or AC per-branch results.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Network;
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

/**
 * Sensibilité en d'un flux de branche (ligne, transfo, interconnexion, tieline) vis-à-vis
 * d'un consigne de puissance active d'un HVDC
 *
 */
public class BranchFlowPerHvdcSetpointConverter extends AbstractBranchFlowPerVariableConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchFlowPerHvdcSetpointConverter.class);

    /**
     * Regroup name passed with each HVDC variable to addVariableToSet.
     */
    private static final String HVDCS_REGROUP_NAME = "HVDCs";

    public BranchFlowPerHvdcSetpointConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    @Override
    protected void findVariable(SensitivityFactor factor, Network network, DonneesADN data, AtomicBoolean variableFound, AtomicInteger variableNum) {
        HvdcLine hvdcl = network.getHvdcLine(factor.getVariableId());
        try {
            // variableFound is set only after getInt returns, so a mapping failure leaves it false
            // and the base class skips the factor.
            variableNum.set(context.getMapper().getInt(ADNSubset.VSC, hvdcl.getId()));
            variableFound.set(true);
        } catch (IllegalStateException e) {
            // The exception is logged and not rethrown, so convert simply returns false for this
            // factor.
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    protected String getRegroupName() {
        return HVDCS_REGROUP_NAME;
    }

    @Override
    protected TypeEntite getTypeEntite() {
        return TypeEntite.ENTITE_HVDC_VSC;
    }

    @Override
    protected List<Integer> getRegroupsList(DonneesADN data) {
        // HVDC variables go into the HVDC regroup list of the Hades inputs.
        return data.getModele().getEntrees().getEntreesHades().getRegHvdc();
    }

    @Override
    protected Integer getVariableNum(SensitivityFactor factor, Network network) {
        HvdcLine hvdcl = network.getHvdcLine(factor.getVariableId());
        try {
            // On an unmapped id the IllegalStateException is logged and null is returned, which
            // toValue treats as no value for this factor.
            return context.getMapper().getInt(ADNSubset.VSC, hvdcl.getId());
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    @Override
    protected double getResultValue(PerFunctionDcResult perFunctionDcResult, Integer variableNum) {
        return perFunctionDcResult.getHvdcValue(variableNum);
    }

    @Override
    protected PerFunctionAcResult.ResultValues getResultValues(PerFunctionAcResult perFunctionAcResult, Integer variableNum) {
        return perFunctionAcResult.getHvdcValue(variableNum);
    }
}
