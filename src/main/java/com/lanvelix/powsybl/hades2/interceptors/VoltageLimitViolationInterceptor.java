/*
 * Enriches voltage limit violations with a pre-contingency voltage from the matching ADN voltage
 * constraint record. It acts only when the result context is a Hades2ContrTension. The ADN value
 * is scaled by the nominal voltage of the voltage level that the violation names.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.security.LimitViolation;
import com.powsybl.security.extensions.VoltageExtension;
import com.powsybl.security.interceptors.DefaultSecurityAnalysisInterceptor;
import com.powsybl.security.interceptors.SecurityAnalysisResultContext;
import com.lanvelix.powsybl.adn.ContrTension;

public class VoltageLimitViolationInterceptor extends DefaultSecurityAnalysisInterceptor {

    @Override
    public void onLimitViolation(LimitViolation limitViolation, SecurityAnalysisResultContext context) {
        if (context instanceof Hades2ContrTension) {
            onLimitViolation(limitViolation, (Hades2ContrTension) context);
        }
    }

    @Override
    public void onLimitViolation(Contingency contingency, LimitViolation limitViolation, SecurityAnalysisResultContext context) {
        // The contingency is ignored, so both the pre- and post-contingency callbacks go through
        // the same path.
        onLimitViolation(limitViolation, context);
    }

    private static void onLimitViolation(LimitViolation limitViolation, Hades2ContrTension hades2ContrTension) {
        ContrTension adnViolation = hades2ContrTension.getContrTension();
        // With no post-contingency value, the violation is left without a voltage extension.
        if (adnViolation.getApres() != null) {
            // finds the voltage level
            VoltageLevel vl = hades2ContrTension.getNetwork().getVoltageLevel(limitViolation.getSubjectId());
            // get powsybl unit from adn unit, using the nominal voltage
            float coef = (float) vl.getNominalV() / 100;
            // Voltage is multiplied by coef, whereas current is divided by it: at 225 kV coef is
            // 2.25, so 102 becomes 229.5.
            double preContingencyValue = adnViolation.getAvant() * coef;
            limitViolation.addExtension(VoltageExtension.class, new VoltageExtension(preContingencyValue));
        }
    }
}
