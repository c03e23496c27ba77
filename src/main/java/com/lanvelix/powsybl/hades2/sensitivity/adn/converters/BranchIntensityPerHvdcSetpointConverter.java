/*
 * Turns a branch-current sensitivity on an HVDC line setpoint into ADN inputs, and reads its AC
 * result back out. The line id is looked up in the mapper's VSC subset. The same number is used as
 * the variable by both findVariable and getVariableNum. The variable joins the "HVDCs" regroup,
 * listed in the Hades HVDC regroup list with the HVDC VSC entity type. Only AC results are read,
 * since findFunction refuses current functions in DC mode.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Network;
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

public class BranchIntensityPerHvdcSetpointConverter extends AbstractBranchIntensityPerVariableConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchIntensityPerHvdcSetpointConverter.class);

    private static final String HVDCS_REGROUP_NAME = "HVDCs";

    public BranchIntensityPerHvdcSetpointConverter(ADNSensitivityConversionContext context) {
        super(context);
    }

    @Override
    protected void findVariable(SensitivityFactor factor, Network network, DonneesADN data, AtomicBoolean variableFound, AtomicInteger variableNum) {
        HvdcLine hvdcl = network.getHvdcLine(factor.getVariableId());
        try {
            // No pointer lookup in the network data is needed here: the VSC number from the mapper
            // is the variable number as it stands.
            variableNum.set(context.getMapper().getInt(ADNSubset.VSC, hvdcl.getId()));
            variableFound.set(true);
        } catch (IllegalStateException e) {
            // An unmapped line is only logged, and variableFound keeps its prior value.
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
        return data.getModele().getEntrees().getEntreesHades().getRegHvdc();
    }

    @Override
    protected Integer getVariableNum(SensitivityFactor factor, Network network) {
        HvdcLine hvdcl = network.getHvdcLine(factor.getVariableId());
        try {
            return context.getMapper().getInt(ADNSubset.VSC, hvdcl.getId());
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
            // A null result tells the caller the line has no VSC number.
            return null;
        }
    }

    @Override
    protected PerFunctionAcResult.ResultValues getResultValues(PerFunctionAcResult perFunctionAcResult, Integer variableNum) {
        return perFunctionAcResult.getHvdcValue(variableNum);
    }
}
