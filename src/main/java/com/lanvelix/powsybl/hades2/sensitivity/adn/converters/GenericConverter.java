/*
 * Picks the right converter for each sensitivity factor and forwards every call to it. One
 * instance of each of six converters is built up front, all sharing the same conversion context,
 * and they are reused for every factor. The choice depends on the function type, after side-1
 * types are folded into their generic form, and on the variable type and whether the variable is a
 * set. Factors that match no supported combination raise a PowsyblException, and nothing gets
 * converted for them.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.commons.PowsyblException;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityFunctionType;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.powsybl.sensitivity.SensitivityVariableType;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.hades2.sensitivity.adn.OrganizedAdnOutput;

import java.util.Objects;

public class GenericConverter {

    private final BranchFlowPerHvdcSetpointConverter branchFlowPerHvdcSetpointConverter;
    private final BranchFlowPerInjectionIncreaseConverter branchFlowPerInjectionIncreaseConverter;
    private final BranchFlowPerLinearGlskConverter branchFlowPerLinearGlskConverter;
    private final BranchFlowPerPSTAngleConverter branchFlowPerPSTAngleConverter;
    private final BranchIntensityPerHvdcSetpointConverter branchIntensityPerHvdcSetpointConverter;
    private final BranchIntensityPerPSTAngleConverter branchIntensityPerPSTAngleConverter;

    /**
     * Every converter gets the same context, so mapper lookups and load-flow parameters match
     * across all factor kinds.
     */
    public GenericConverter(ADNSensitivityConversionContext context) {
        branchFlowPerHvdcSetpointConverter = new BranchFlowPerHvdcSetpointConverter(context);
        branchFlowPerInjectionIncreaseConverter = new BranchFlowPerInjectionIncreaseConverter(context);
        branchFlowPerLinearGlskConverter = new BranchFlowPerLinearGlskConverter(context);
        branchFlowPerPSTAngleConverter = new BranchFlowPerPSTAngleConverter(context);
        branchIntensityPerHvdcSetpointConverter = new BranchIntensityPerHvdcSetpointConverter(context);
        branchIntensityPerPSTAngleConverter = new BranchIntensityPerPSTAngleConverter(context);
    }

    private SensitivityFactorConverter getConverter(SensitivityFactor factor) {
        // A null factor fails here, before any type test is made.
        Objects.requireNonNull(factor);

        // For example, a BRANCH_ACTIVE_POWER_1 factor on INJECTION_ACTIVE_POWER normalises to
        // BRANCH_ACTIVE_POWER, and then the set flag alone picks between the GLSK converter and
        // the injection converter.
        if (SensitivityConversionUtils.getFunctionType(factor) == SensitivityFunctionType.BRANCH_ACTIVE_POWER && factor.getVariableType() == SensitivityVariableType.INJECTION_ACTIVE_POWER) {
            // If the factor's variable is a variable set, the increase is distributed following a GLSK set.
            // Else we simply increase an injection.
            if (factor.isVariableSet()) {
                return branchFlowPerLinearGlskConverter;
            }
            return branchFlowPerInjectionIncreaseConverter;
        } else if (SensitivityConversionUtils.getFunctionType(factor) == SensitivityFunctionType.BRANCH_ACTIVE_POWER && factor.getVariableType() == SensitivityVariableType.TRANSFORMER_PHASE && !factor.isVariableSet()) {
            return branchFlowPerPSTAngleConverter;
        } else if (SensitivityConversionUtils.getFunctionType(factor) == SensitivityFunctionType.BRANCH_ACTIVE_POWER && factor.getVariableType() == SensitivityVariableType.HVDC_LINE_ACTIVE_POWER && !factor.isVariableSet()) {
            return branchFlowPerHvdcSetpointConverter;
        } else if (SensitivityConversionUtils.getFunctionType(factor) == SensitivityFunctionType.BRANCH_CURRENT && factor.getVariableType() == SensitivityVariableType.TRANSFORMER_PHASE && !factor.isVariableSet()) {
            return branchIntensityPerPSTAngleConverter;
        } else if (SensitivityConversionUtils.getFunctionType(factor) == SensitivityFunctionType.BRANCH_CURRENT && factor.getVariableType() == SensitivityVariableType.HVDC_LINE_ACTIVE_POWER && !factor.isVariableSet()) {
            return branchIntensityPerHvdcSetpointConverter;
        }
        // The message shows the factor's raw function type, so a side-1 type shows as it was given
        // and not in its folded form.
        throw new PowsyblException("Cannot find a converter for function type " + factor.getFunctionType() +
                ", variable type " + factor.getVariableType() + " and variable set " + factor.isVariableSet());
    }

    /**
     * The chosen converter's result is returned unchanged; an unsupported factor throws before any
     * conversion starts.
     */
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN donneesADN) {
        return getConverter(factor).convert(factor, sensitivityVariableSet, network, donneesADN);
    }

    /**
     * Same dispatch, but the chosen converter also receives the Hades input variant.
     */
    public boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN donneesADN, DonneesADN.Modele.Entrees.EntreesHades.Variante variant) {
        return getConverter(factor).convert(factor, sensitivityVariableSet, network, donneesADN, variant);
    }

    /**
     * Reading results uses the same dispatch as conversion, so a factor is read back by the
     * converter that wrote it.
     */
    public SensitivityValue toValue(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, int factorIndex, int contingencyIndex, Network network, OrganizedAdnOutput organizedAdnOutput) {
        return getConverter(factor).toValue(factor, sensitivityVariableSet, factorIndex, contingencyIndex, network, organizedAdnOutput);
    }

}
