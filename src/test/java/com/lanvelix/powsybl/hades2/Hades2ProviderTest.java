/*
 * Drives the Hades2 load flow provider found through the LoadFlow and provider APIs against real
 * or stubbed solver runs on the local computation manager. It covers AC and DC results, a run that
 * exports couplers and is compared branch by branch with a default run, and failures for an empty
 * network and for a network below steady-state level. It also covers solver version parsing and
 * the provider's ADN-specific parameters. One test swaps the global default PlatformConfig and
 * restores it in a finally block, because that setting is static and shared by every later test.
 */
package com.lanvelix.powsybl.hades2;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.config.InMemoryModuleConfigRepository;
import com.powsybl.commons.config.InMemoryPlatformConfig;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.commons.config.StackedModuleConfigRepository;
import com.powsybl.commons.reporter.ReporterModel;
import com.powsybl.computation.ComputationManager;
import com.powsybl.computation.ExecutionEnvironment;
import com.powsybl.computation.SimpleCommandBuilder;
import com.powsybl.computation.local.LocalComputationManager;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ValidationLevel;
import com.powsybl.iidm.network.extensions.SlackTerminal;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.iidm.network.test.FourSubstationsNodeBreakerFactory;
import com.powsybl.loadflow.LoadFlow;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.loadflow.LoadFlowResult;
import com.powsybl.loadflow.json.JsonLoadFlowParameters;
import com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNExporter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

class Hades2ProviderTest {

    /**
     * The default local manager runs the solver and the echo commands as processes on this
     * machine.
     */
    private final ComputationManager computationManager = LocalComputationManager.getDefault();

    @Test
    void runsLoadFlow() {
        Network network = EurostagTutorialExample1Factory.create();
        ReporterModel reporter = new ReporterModel("test", "test");
        // setWriteSlackBus(true) is what makes the run add the SlackTerminal extension checked
        // below, and the ReporterModel collects the messages exported at the end.
        LoadFlowResult result = LoadFlow.find("Hades2").run(network, network.getVariantManager().getWorkingVariantId(),
                computationManager, new LoadFlowParameters().setWriteSlackBus(true), reporter);

        assertTrue(result.isOk());
        LoadFlowResult.ComponentResult component = result.getComponentResults().get(0);
        assertEquals(LoadFlowResult.ComponentResult.Status.CONVERGED, component.getStatus());
        assertEquals(1, component.getIterationCount());
        assertEquals("VLGEN_0", component.getSlackBusId());
        // A mismatch of -7 MW is left at the slack bus after convergence in a single iteration.
        assertEquals(-7, component.getSlackBusActivePowerMismatch(), 1e-3);
        assertEquals(380, network.getBusView().getBus("VLHV1_0").getV(), 1e-3);
        assertTrue(network.getBusView().getBus("VLHV2_0").getAngle() < 0);
        // Flows of 300 and -300 MW at the two ends are equal and opposite within 1e-3, and
        // together with the parallel line they carry the 600 MW that GEN produces.
        assertEquals(300, network.getLine("NHV1_NHV2_1").getTerminal1().getP(), 1e-3);
        assertEquals(-300, network.getLine("NHV1_NHV2_1").getTerminal2().getP(), 1e-3);
        // The generator reads -600 MW because terminal P is counted as flowing into the equipment,
        // so a generator that injects power shows a negative value.
        assertEquals(-600, network.getGenerator("GEN").getTerminal().getP(), 1e-3);
        assertNotNull(network.getVoltageLevel("VLGEN").getExtension(SlackTerminal.class));
        StringWriter report = new StringWriter();
        reporter.export(report);
        // The message text, including the status and iteration count, must match exactly; the full
        // report is passed as the failure message.
        assertTrue(report.toString().contains("Hades2 complete with status OK after 1 iterations"), report.toString());

        // DC load flow
        network.getGenerator("GEN").setTargetP(500);
        // The target is lowered to 500 MW before this DC run, yet -600 MW is still expected, so
        // the DC result leaves the generator covering the full load rather than its new target.
        assertTrue(LoadFlow.find("Hades2").run(network, new LoadFlowParameters().setDc(true)).isOk());
        assertEquals(-600, network.getGenerator("GEN").getTerminal().getP(), 1e-3);
    }

    @Test
    void runsLoadFlowWithCouplers() {
        Network reference = FourSubstationsNodeBreakerFactory.create();
        // The reference run uses the unmodified configuration, so it exports without couplers.
        LoadFlowResult expected = LoadFlow.find("Hades2").run(reference);

        // the tests' platform configuration, with the export of the bus-breaker view and its couplers
        PlatformConfig defaultConfig = PlatformConfig.defaultConfig();
        // The powsybl.config.dirs system property must be set; Path.of throws NullPointerException
        // if it is missing.
        Path configDir = Path.of(System.getProperty("powsybl.config.dirs"));
        InMemoryModuleConfigRepository couplers = new InMemoryModuleConfigRepository(FileSystems.getDefault());
        couplers.createModuleConfig("import-export-parameters-default-value").setStringProperty(ADNExporter.WITH_COUPLERS, "true");
        // The in-memory repository is stacked first, so its WITH_COUPLERS value overrides the
        // file-based one, while every other module is still read from the config directory.
        PlatformConfig.setDefaultConfig(new PlatformConfig(new StackedModuleConfigRepository(couplers,
                PlatformConfig.loadModuleRepository(configDir, "config")), configDir));
        Network network = FourSubstationsNodeBreakerFactory.create();
        LoadFlowResult result;
        try {
            result = LoadFlow.find("Hades2").run(network, new LoadFlowParameters().setWriteSlackBus(true));
        } finally {
            // Restoring here, even when the run throws, keeps the couplers setting from leaking
            // into other tests through the static default.
            PlatformConfig.setDefaultConfig(defaultConfig);
        }

        assertTrue(result.isOk());
        // Two synchronous components are expected, and result index i must carry component number
        // i so it lines up with the reference list.
        for (int i = 0; i < 2; i++) {
            LoadFlowResult.ComponentResult component = result.getComponentResults().get(i);
            assertEquals(LoadFlowResult.ComponentResult.Status.CONVERGED, component.getStatus());
            assertEquals(i, component.getSynchronousComponentNum());
            // Exporting couplers must not change the physics: the slack mismatch must match the
            // reference within 1e-6.
            assertEquals(expected.getComponentResults().get(i).getSlackBusActivePowerMismatch(), component.getSlackBusActivePowerMismatch(), 1e-6);
            // With couplers the slack id must name a bus of the bus-breaker view, not of the bus
            // view.
            assertNotNull(network.getBusBreakerView().getBus(component.getSlackBusId()));
        }
        // Flows are matched by branch id between the two networks, and that id serves as the
        // failure message.
        reference.getBranchStream().forEach(branch -> assertEquals(branch.getTerminal1().getP(),
                network.getBranch(branch.getId()).getTerminal1().getP(), 1e-3, branch.getId()));
        reference.getBusView().getBusStream().forEach(bus -> assertEquals(bus.getAngle(),
                network.getBusView().getBus(bus.getId()).getAngle(), 1e-3, bus.getId()));
        assertNotNull(network.getVoltageLevel("S1VL2").getExtension(SlackTerminal.class));
    }

    @Test
    void refusesWhatItCannotRun() {
        // the solver writes no output for an empty network: its logs make the error
        Network empty = Network.create("empty", "test");
        // The run fails asynchronously, so the provider's error arrives as the cause of a
        // CompletionException.
        Throwable e = assertThrows(CompletionException.class, () -> LoadFlow.find("Hades2").run(empty)).getCause();
        // (?s) lets . match line breaks and \R matches the break after the header, so "no noeud"
        // may appear on any later log line.
        assertTrue(e.getMessage().matches("(?s)Error during Hades2 execution: \\R.*no noeud.*"), e.getMessage());

        Network network = EurostagTutorialExample1Factory.create();
        // Lowering the acceptable level to EQUIPMENT is what allows a NaN P0 to be set at all; it
        // leaves the network below steady-state level.
        network.setMinimumAcceptableValidationLevel(ValidationLevel.EQUIPMENT);
        network.getLoad("LOAD").setP0(Double.NaN);
        // Calling the provider directly shows that the refusal happens before any solver run, as a
        // plain PowsyblException rather than one wrapped in CompletionException.
        Throwable refused = assertThrows(PowsyblException.class, () -> new Hades2Provider().run(network, computationManager,
                network.getVariantManager().getWorkingVariantId(), new LoadFlowParameters()));
        assertTrue(refused.getMessage().contains("validation level EQUIPMENT"), refused.getMessage());
    }

    @Test
    void checksSolverVersion() {
        // The environment has no variables, uses "version_" as the work directory prefix and has
        // debug off.
        ExecutionEnvironment env = new ExecutionEnvironment(Collections.emptyMap(), "version_", false);
        for (String accepted : List.of("hades2 6.6.0.4", "hades2 6.6.0.10", "V6.7.99.1 (2021)")) {
            assertTrue(Hades2Util.checkHades2Version(env, computationManager, new SimpleCommandBuilder().id("v").program("echo").args(accepted).build()));
        }
        for (String refused : List.of("hades2 6.6.0.3", "hades2 6.8.0.0", "hades2 6.8")) {
            // A refused version fails the command future, so the message is read from the
            // CompletionException's cause.
            Throwable e = assertThrows(CompletionException.class, () -> Hades2Util.checkHades2Version(env, computationManager,
                    new SimpleCommandBuilder().id("v").program("echo").args(refused).build())).getCause();
            assertTrue(e.getMessage().startsWith("Not a compatible version of Hades2"), e.getMessage());
        }
    }

    @Test
    void loadsSpecificParameters() {
        Hades2Provider provider = new Hades2Provider();
        // The names come back in this fixed order.
        assertEquals(List.of("dcCosphi", "dcVoltageInitMode", "dcVoltageCoeff400", "dcVoltageCoeff225"), provider.getSpecificParametersNames());

        // Only two of the four keys are given; the others keep their defaults, for example
        // dcVoltageCoeff225 stays 1.
        ADNLoadFlowParameters fromMap = (ADNLoadFlowParameters) provider.loadSpecificParameters(Map.of("dcCosphi", "0.9", "dcVoltageCoeff400", "1.05")).orElseThrow();
        assertEquals(0.9f, fromMap.getDcCosphi());
        assertEquals(1.05f, fromMap.getDcVoltageCoeff400());
        assertEquals(1f, fromMap.getDcVoltageCoeff225());

        InMemoryPlatformConfig platformConfig = new InMemoryPlatformConfig(FileSystems.getDefault());
        // With no module config, the init mode falls back to its default.
        assertEquals("V_NORMALISE_NDC", ((ADNLoadFlowParameters) provider.loadSpecificParameters(platformConfig).orElseThrow()).getDcVoltageInitMode());
        // A property under the provider's module name overrides that default for this key alone.
        platformConfig.createModuleConfig(Hades2Provider.MODULE_NAME).setStringProperty("dcVoltageCoeff225", "1.1");
        assertEquals(1.1f, ((ADNLoadFlowParameters) provider.loadSpecificParameters(platformConfig).orElseThrow()).getDcVoltageCoeff225());

        // the extension goes through the load flow parameters file
        LoadFlowParameters parameters = new LoadFlowParameters();
        // The setter returns the same object, so fromMap itself carries "OTHER" into the
        // parameters; a non-default value shows the field really survives the JSON round trip.
        parameters.addExtension(ADNLoadFlowParameters.class, fromMap.setDcVoltageInitMode("OTHER"));
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        JsonLoadFlowParameters.write(parameters, json);
        // Reading the JSON back rebuilds the extension, so all three values checked below travel
        // through serialization.
        ADNLoadFlowParameters read = JsonLoadFlowParameters.read(new ByteArrayInputStream(json.toByteArray())).getExtension(ADNLoadFlowParameters.class);
        assertEquals(0.9f, read.getDcCosphi());
        assertEquals("OTHER", read.getDcVoltageInitMode());
        assertEquals(1.05f, read.getDcVoltageCoeff400());
    }
}
