/*
 * Runs the Hades2 post-processor on the tutorial network with two generators whose targets sit
 * outside their active power ranges. It checks that each target is clamped to the nearer bound of
 * its range. It also checks that flows are then written to the network, which shows that a load
 * flow ran after the fix.
 */
package com.lanvelix.powsybl.hades2;

import com.powsybl.commons.reporter.Reporter;
import com.powsybl.computation.local.LocalComputationManager;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Hades2PostProcessorTest {

    @Test
    void fixesGeneratorsAndRunsLoadFlow() {
        // example/config.yml sets hades2PostProcessor fixGeneratorsOperatingPoint: true
        Network network = EurostagTutorialExample1Factory.createWithMoreGenerators();
        Generator gen = network.getGenerator("GEN");
        Generator gen2 = network.getGenerator("GEN2");
        // GEN targets 550 MW above its 500 MW maximum, and GEN2 targets 50 MW below its 100 MW
        // minimum, so one test covers both sides of the range.
        gen.setMinP(0).setMaxP(500).setTargetP(550);
        gen2.setMinP(100).setMaxP(500).setTargetP(50);

        new Hades2PostProcessor().process(network, LocalComputationManager.getDefault(), Reporter.NO_OP);
        // Each target is expected at its nearest bound: 550 goes to 500, and 50 goes to 100.
        assertEquals(500, gen.getTargetP());
        assertEquals(100, gen2.getTargetP());
        // A computed 300 MW flow on the line is only present if the post-processor ran a load flow
        // after fixing the targets.
        assertEquals(300, network.getLine("NHV1_NHV2_1").getTerminal1().getP(), 1e-3);
    }
}
