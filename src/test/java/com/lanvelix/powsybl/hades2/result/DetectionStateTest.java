/*
 * Checks that DetectionState answers false the first time it sees a contingency-and-element key
 * and true on every repeat. A branch key also includes its side, and a null contingency, which
 * stands for the pre-contingency state, is tracked as a key of its own.
 */
package com.lanvelix.powsybl.hades2.result;

import com.powsybl.contingency.BranchContingency;
import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DetectionStateTest {

    @Test
    void aPointIsCheckedFromItsSecondReport() {
        Network network = EurostagTutorialExample1Factory.createWithFixedCurrentLimits();
        Branch<?> line = network.getLine("NHV1_NHV2_1");
        Bus bus = network.getBusView().getBus("VLHV1_0");
        Contingency c1 = new Contingency("c1", new BranchContingency("NHV1_NHV2_2"));
        // c2 trips the same line as c1 but has another id, so its keys stay separate from c1's.
        Contingency c2 = new Contingency("c2", new BranchContingency("NHV1_NHV2_2"));
        DetectionState state = new DetectionState();

        assertFalse(state.isChecked(c1, line, Branch.Side.ONE));
        assertTrue(state.isChecked(c1, line, Branch.Side.ONE));
        // The same line under the same contingency is new again on side TWO, so the side is part
        // of the key.
        assertFalse(state.isChecked(c1, line, Branch.Side.TWO));
        assertFalse(state.isChecked(c2, line, Branch.Side.ONE));
        // A null contingency does not share the entries recorded for c1.
        assertFalse(state.isChecked(null, line, Branch.Side.ONE));
        assertTrue(state.isChecked(null, line, Branch.Side.ONE));

        // Bus keys have no side, and a bus already reported under c1 is still new under c2.
        assertFalse(state.isChecked(c1, bus));
        assertTrue(state.isChecked(c1, bus));
        assertFalse(state.isChecked(c2, bus));
    }
}
