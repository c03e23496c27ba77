/*
 * Runs Hades2 security analyses on the tutorial network with fixed current limits, tripping one or
 * both of its parallel lines. Violations are flattened into formatted strings so whole result
 * lists can be compared at once. The tests cover the provider path with an interceptor, chunked
 * runs merged into one result, DC runs, a zipped logs report, and refusal of a network below
 * steady-state level. JUnit's default per-method lifecycle gives each test its own network field,
 * so the changes made by the last test do not leak.
 */
package com.lanvelix.powsybl.hades2;

import com.lanvelix.powsybl.iidm.export.adn.ADNSecurityAnalysisParameters;
import com.powsybl.commons.PowsyblException;
import com.powsybl.computation.local.LocalComputationManager;
import com.powsybl.contingency.BranchContingency;
import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ValidationLevel;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.security.LimitViolation;
import com.powsybl.security.LimitViolationFilter;
import com.powsybl.security.SecurityAnalysis;
import com.powsybl.security.SecurityAnalysisParameters;
import com.powsybl.security.SecurityAnalysisReport;
import com.powsybl.security.SecurityAnalysisResult;
import com.powsybl.security.detectors.DefaultLimitViolationDetector;
import com.powsybl.security.extensions.ActivePowerExtension;
import com.powsybl.security.extensions.CurrentExtension;
import com.powsybl.security.interceptors.DefaultSecurityAnalysisInterceptor;
import com.powsybl.security.interceptors.SecurityAnalysisResultContext;
import com.powsybl.security.results.PostContingencyResult;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class Hades2SecurityAnalysisTest {

    /**
     * I = P / (sqrt(3) * V): with P in MW and V in kV this gives kA, and the factor of 1000 turns
     * it into A, about 1.519 A per MW.
     */
    private static final double A_PER_MW = 1000 / (Math.sqrt(3) * 380); // V = 100 % of 380 kV: 600 MW ~ 911.6 A

    private final Network network = EurostagTutorialExample1Factory.createWithFixedCurrentLimits();

    /**
     * Using the line id as the contingency id makes each violation string start with the tripped
     * line.
     */
    private static Contingency trip(String lineId) {
        return new Contingency(lineId, new BranchContingency(lineId));
    }

    private static SecurityAnalysisParameters chunks(int nbChunks) {
        SecurityAnalysisParameters parameters = new SecurityAnalysisParameters();
        parameters.addExtension(ADNSecurityAnalysisParameters.class, new ADNSecurityAnalysisParameters().setNbChunks(nbChunks));
        return parameters;
    }

    private SecurityAnalysisResult run(SecurityAnalysisParameters parameters, List<DefaultSecurityAnalysisInterceptor> interceptors, Contingency... cs) {
        // The contingency provider ignores the network and returns the given contingencies, and
        // the interceptors are passed on in a new mutable list.
        return SecurityAnalysis.find("Hades2").run(network, network.getVariantManager().getWorkingVariantId(), n -> List.of(cs), parameters,
                LocalComputationManager.getDefault(), new LimitViolationFilter(), new DefaultLimitViolationDetector(), new ArrayList<>(interceptors)).getResult();
    }

    private static String str(LimitViolation v) {
        // Locale.ROOT keeps '.' as the decimal separator. The value gets one decimal and the limit
        // none, so a current violation reads "CURRENT NHV1_NHV2_1 ONE 911.6/500" and a voltage one
        // shows side null.
        return String.format(Locale.ROOT, "%s %s %s %.1f/%.0f", v.getLimitType(), v.getSubjectId(), v.getSide(), v.getValue(), v.getLimit());
    }

    private static List<String> post(SecurityAnalysisResult result) {
        List<String> lines = new ArrayList<>();
        for (PostContingencyResult p : result.getPostContingencyResults()) {
            // Every post-contingency computation must have succeeded before its violations are
            // collected.
            assertTrue(p.getLimitViolationsResult().isComputationOk());
            p.getLimitViolationsResult().getLimitViolations().forEach(v -> lines.add(p.getContingency().getId() + ": " + str(v)));
        }
        return lines;
    }

    @Test
    void nStateAndContingencyThroughProvider() {
        // A one-element array lets the anonymous interceptor change a count captured from this
        // method, since captured locals must be effectively final.
        int[] calls = {0};
        DefaultSecurityAnalysisInterceptor counter = new DefaultSecurityAnalysisInterceptor() {
            @Override
            public void onPostContingencyResult(PostContingencyResult result, SecurityAnalysisResultContext context) {
                calls[0]++;
            }
        };
        SecurityAnalysisResult result = run(new SecurityAnalysisParameters(), List.of(counter), trip("NHV1_NHV2_2"));

        assertTrue(result.getPreContingencyLimitViolationsResult().isComputationOk());
        LimitViolation lowVoltage = result.getPreContingencyLimitViolationsResult().getLimitViolations().get(0);
        // Before any trip, VLHV1 at 380 kV is already under its 400 kV low limit.
        assertEquals("LOW_VOLTAGE VLHV1 null 380.0/400", str(lowVoltage));
        assertEquals(1, result.getPreContingencyLimitViolationsResult().getLimitViolations().size());
        // Tripping line _2 puts all 600 MW on line _1, giving 911.6 A against its 500 A limit on
        // side ONE, and the pre-contingency low voltage remains.
        assertEquals(List.of("NHV1_NHV2_2: CURRENT NHV1_NHV2_1 ONE 911.6/500", "NHV1_NHV2_2: LOW_VOLTAGE VLHV1 null 380.0/400"), post(result));

        LimitViolation current = result.getPostContingencyResults().get(0).getLimitViolationsResult().getLimitViolations().get(0);
        assertEquals(600 * A_PER_MW, current.getValue(), 0.01);
        // The active power extension records 300 MW on the line before the trip and 600 MW after
        // it.
        assertEquals(300, current.getExtension(ActivePowerExtension.class).getPreContingencyValue(), 1e-3);
        assertEquals(600, current.getExtension(ActivePowerExtension.class).getPostContingencyValue(), 1e-3);
        // The pre-contingency current is 300 MW times about 1.519, roughly 455.8 A.
        assertEquals(300 * A_PER_MW, current.getExtension(CurrentExtension.class).getPreContingencyValue(), 0.01);
        // The interceptor runs once for the single contingency.
        assertEquals(1, calls[0]);
    }

    @Test
    void chunkedRunMergesToTheSingleRunResult() {
        List<String> single = post(run(new SecurityAnalysisParameters(), List.of(), trip("NHV1_NHV2_1"), trip("NHV1_NHV2_2")));
        SecurityAnalysisResult merged = run(chunks(2), List.of(), trip("NHV1_NHV2_1"), trip("NHV1_NHV2_2"));
        // Two contingencies with two violations each give four lines.
        assertEquals(4, single.size());
        // The merged chunked result must match the single run line for line and in the same order.
        assertEquals(single, post(merged));
        // Merging keeps one copy of the N-state violation, as in the single run.
        assertEquals(1, merged.getPreContingencyLimitViolationsResult().getLimitViolations().size());
    }

    @Test
    void dcViolationsComeFromMegawattsWithInferredSide() {
        SecurityAnalysisParameters parameters = new SecurityAnalysisParameters();
        // In DC the currents are derived from megawatts, and the violated side is inferred, as the
        // expected lines below show.
        parameters.getLoadFlowParameters().setDc(true);
        // 600 MW on the line left, over its 500 A limit: side TWO of NHV1_NHV2_2, side ONE of NHV1_NHV2_1
        assertEquals(List.of("NHV1_NHV2_1: CURRENT NHV1_NHV2_2 TWO 911.6/500", "NHV1_NHV2_1: LOW_VOLTAGE VLHV1 null 380.0/400",
                        "NHV1_NHV2_2: CURRENT NHV1_NHV2_1 ONE 911.6/500", "NHV1_NHV2_2: LOW_VOLTAGE VLHV1 null 380.0/400"),
                post(run(parameters, List.of(), trip("NHV1_NHV2_1"), trip("NHV1_NHV2_2"))));
    }

    @Test
    void withLogsReportCarriesZippedLogsAndRefusesChunks() throws Exception {
        // The solver is a stub under the app.root system property's stubs/hades2 directory.
        Hades2Config config = new Hades2Config(Paths.get(System.getProperty("app.root"), "stubs", "hades2"), 60, false, false, true);
        Hades2SecurityAnalysis analysis = new Hades2SecurityAnalysis(network, new DefaultLimitViolationDetector(),
                new LimitViolationFilter(), LocalComputationManager.getDefault(), config);
        String variant = network.getVariantManager().getWorkingVariantId();

        // join waits for the asynchronous analysis and rethrows its failure, if any.
        SecurityAnalysisReport report = analysis.run(variant, new SecurityAnalysisParameters(), n -> List.of(trip("NHV1_NHV2_2"))).join();
        Set<String> entries = new HashSet<>();
        // The log bytes form a zip archive whose entries are collected by name.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report.getLogBytes().orElseThrow()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertEquals(Set.of("logs.xml", "h2_lf_0.out", "h2_lf_0.err"), entries); // ZipPackager gunzips logs.xml.gz

        // With this configuration, asking for two chunks is refused synchronously by run itself,
        // not through the returned future.
        PowsyblException e = assertThrows(PowsyblException.class,
            () -> analysis.run(variant, chunks(2), n -> List.of(trip("NHV1_NHV2_1"), trip("NHV1_NHV2_2"))));
        assertEquals("Not implemented yet", e.getMessage());
    }

    @Test
    @SuppressWarnings("deprecation")
    void networkBelowSteadyStateHypothesisIsRefused() {
        // The EQUIPMENT minimum is what lets a NaN target be set, which drops the network to
        // EQUIPMENT level.
        network.setMinimumAcceptableValidationLevel(ValidationLevel.EQUIPMENT);
        network.getGenerator("GEN").setTargetP(Double.NaN);
        assertEquals(ValidationLevel.EQUIPMENT, network.getValidationLevel());
        // The refusal comes from the deprecated constructor, before any run is started.
        assertThrows(PowsyblException.class, () -> new Hades2SecurityAnalysis(network, new DefaultLimitViolationDetector(),
                new LimitViolationFilter(), LocalComputationManager.getDefault(), 0, Hades2Config.fromPropertyFile()));
    }
}
