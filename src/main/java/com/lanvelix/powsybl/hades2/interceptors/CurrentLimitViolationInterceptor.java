/*
 * Enriches flow limit violations with values from the matching ADN flow constraint record. It acts
 * only when the result context is a Hades2ContrTransit. It always adds pre-contingency active
 * power. When a post-contingency value exists, it also adds post-contingency active power and a
 * current rescaled by the branch side's nominal voltage.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.security.LimitViolation;
import com.powsybl.security.extensions.ActivePowerExtension;
import com.powsybl.security.extensions.CurrentExtension;
import com.powsybl.security.interceptors.DefaultSecurityAnalysisInterceptor;
import com.powsybl.security.interceptors.SecurityAnalysisResultContext;
import com.lanvelix.powsybl.adn.ContrTransit;

public class CurrentLimitViolationInterceptor extends DefaultSecurityAnalysisInterceptor {

    @Override
    public void onLimitViolation(LimitViolation limitViolation, SecurityAnalysisResultContext context) {
        if (context instanceof Hades2ContrTransit) {
            onLimitViolation(limitViolation, (Hades2ContrTransit) context);
        }
    }

    @Override
    public void onLimitViolation(Contingency contingency, LimitViolation limitViolation, SecurityAnalysisResultContext context) {
        // The contingency is ignored, so post-contingency violations get the same handling as
        // pre-contingency ones.
        onLimitViolation(limitViolation, context);
    }

    private static void onLimitViolation(LimitViolation limitViolation, Hades2ContrTransit hades2ContrTransit) {
        ContrTransit adnViolation = hades2ContrTransit.getContrTransit();
        // Without a post-contingency value, only the pre-contingency MW is recorded and no current
        // extension is added.
        if (adnViolation.getApres() == null) {
            limitViolation.addExtension(ActivePowerExtension.class, new ActivePowerExtension(adnViolation.getAvantMW()));
        } else {
            // The subject id must name a branch of the context's network, and the violation must
            // carry a side.
            Branch branch = hades2ContrTransit.getNetwork().getBranch(limitViolation.getSubjectId());
            VoltageLevel voltageLevel = branch.getTerminal(limitViolation.getSide()).getVoltageLevel();
            // get powsybl unit from adn unit, using the nominal voltage
            float coef = (float) voltageLevel.getNominalV() / 100;

            limitViolation.addExtension(ActivePowerExtension.class, new ActivePowerExtension(adnViolation.getAvantMW(), adnViolation.getApresMW().floatValue()));
            // Current is the ADN value divided by coef: at 400 kV coef is 4, so 800 becomes 200.
            limitViolation.addExtension(CurrentExtension.class, new CurrentExtension(adnViolation.getAvant() / coef));
        }
    }
}
