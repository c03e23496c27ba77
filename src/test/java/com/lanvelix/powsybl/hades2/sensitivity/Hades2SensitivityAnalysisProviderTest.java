/*
 * Runs the "Hades2" sensitivity provider end to end through the powsybl SensitivityAnalysis entry
 * point on the powsybl test networks, and checks the results against DC and AC numbers worked out
 * by hand. The run helper loads the configured parameters, sets only the DC or AC mode, and keys
 * every value by factor index and contingency index, with -1 for the base case. The check helper
 * compares both the sensitivity and the function reference. Other tests cover a factor kind with
 * no converter, the output organizer refusing a result that is not on a quadripole, and the order
 * and parameters of the ADN input built for a sensitivity run.
 */
package com.lanvelix.powsybl.hades2.sensitivity;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.contingency.BranchContingency;
import com.powsybl.contingency.Contingency;
import com.powsybl.contingency.ContingencyContext;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.iidm.network.test.FourSubstationsNodeBreakerFactory;
import com.powsybl.iidm.network.test.PhaseShifterTestCaseFactory;
import com.powsybl.sensitivity.SensitivityAnalysis;
import com.powsybl.sensitivity.SensitivityAnalysisParameters;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityFunctionType;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.powsybl.sensitivity.SensitivityVariableType;
import com.powsybl.sensitivity.WeightedSensitivityVariable;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.ParamHades;
import com.lanvelix.powsybl.adn.ResSensiDC;
import com.lanvelix.powsybl.adn.ResultatLF;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.adn.AdnOutputOrganizer;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;

import static com.powsybl.sensitivity.SensitivityFunctionType.*;
import static com.powsybl.sensitivity.SensitivityVariableType.*;
import static org.junit.jupiter.api.Assertions.*;

class Hades2SensitivityAnalysisProviderTest {

    private static final ContingencyContext ALL = ContingencyContext.all();

    /**
     * Arguments follow the SensitivityFactor constructor order: function type and id, variable
     * type and id, whether the variable id names a variable set, then the contingency context.
     */
    private static SensitivityFactor factor(SensitivityFunctionType f, String fId, SensitivityVariableType v, String vId,
                                            boolean set, ContingencyContext ctx) {
        return new SensitivityFactor(f, fId, v, vId, set, ctx);
    }

    /** Runs "Hades2" and keys the written values by "factorIndex/contingencyIndex", each written once. */
    private static Map<String, SensitivityValue> run(Network network, boolean dc, List<SensitivityFactor> factors,
                                                     List<Contingency> contingencies, List<SensitivityVariableSet> sets) {
        // example/config.yml: sensitivities to phase shifters and injections, no results threshold
        SensitivityAnalysisParameters parameters = SensitivityAnalysisParameters.load();
        // Only the DC flag is overridden here, so thresholds and the other options still come from
        // the loaded configuration.
        parameters.getLoadFlowParameters().setDc(dc);
        Map<String, SensitivityValue> values = new HashMap<>();
        // The values are read only after the run, and a duplicate key makes assertNull fail at
        // once instead of silently replacing the first value.
        SensitivityAnalysis.find("Hades2").run(network, factors, contingencies, sets, parameters).getValues()
                .forEach(v -> assertNull(values.put(v.getFactorIndex() + "/" + v.getContingencyIndex(), v)));
        return values;
    }

    /**
     * The key doubles as the assertion message, so a failure names the factor and contingency. A
     * key the provider never wrote fails with a NullPointerException, not an assertion.
     */
    private static void check(Map<String, SensitivityValue> values, String key, double value, double reference) {
        assertEquals(value, values.get(key).getValue(), 1e-4, key);
        assertEquals(reference, values.get(key).getFunctionReference(), 1e-4, key);
    }

    /**
     * Contingency 0 trips NHV1_NHV2_2, and contingency 1 ("c2") trips NHV1_NHV2_1. Factors 0 and 5
     * have no contingency context, so they appear only at -1. Factors 1 to 3 appear in all three
     * states, and factor 4 appears only under c2. Key 1/1 is expected but its value is not
     * checked.
     */
    @Test
    void dcInjectionsAndGlskPerContingencyContext() {
        // a base-case factor on NHV1_NHV2_1 first: the later ones still monitor it under the contingencies
        List<SensitivityFactor> factors = List.of(
                factor(BRANCH_ACTIVE_POWER_1, "NHV1_NHV2_1", INJECTION_ACTIVE_POWER, "LOAD", false, ContingencyContext.none()),
                factor(BRANCH_ACTIVE_POWER_1, "NHV1_NHV2_1", INJECTION_ACTIVE_POWER, "GEN", false, ALL),
                factor(BRANCH_ACTIVE_POWER_1, "NHV1_NHV2_1", INJECTION_ACTIVE_POWER, "LOAD", false, ALL),
                factor(BRANCH_ACTIVE_POWER_1, "NHV1_NHV2_1", INJECTION_ACTIVE_POWER, "glsk", true, ALL),
                factor(BRANCH_ACTIVE_POWER_1, "NHV1_NHV2_2", INJECTION_ACTIVE_POWER, "LOAD", false, ContingencyContext.specificContingency("c2")),
                factor(BRANCH_ACTIVE_POWER_1, "NHV1_NHV2_1", INJECTION_ACTIVE_POWER, "unnormalised", true, ContingencyContext.none()));
        // The glsk weights sum to 1. The unnormalised set sums to 0.8 and is used only by factor
        // 5.
        List<SensitivityVariableSet> sets = List.of(new SensitivityVariableSet("glsk",
                List.of(new WeightedSensitivityVariable("GEN", 0.6), new WeightedSensitivityVariable("LOAD", 0.4))),
                new SensitivityVariableSet("unnormalised",
                List.of(new WeightedSensitivityVariable("GEN", 0.5), new WeightedSensitivityVariable("LOAD", 0.3))));
        Map<String, SensitivityValue> values = run(EurostagTutorialExample1Factory.create(), true, factors,
                List.of(Contingency.line("NHV1_NHV2_2"), new Contingency("c2", new BranchContingency("NHV1_NHV2_1"))), sets);

        // base case: the parallel lines share the load; GEN is the slack; GLSK = 0.6 * 0 + 0.4 * -0.5
        assertEquals(Set.of("0/-1", "1/-1", "2/-1", "3/-1", "5/-1", "1/0", "2/0", "3/0", "1/1", "2/1", "3/1", "4/1"), values.keySet());
        // LOAD takes 600 MW over two identical parallel lines, so each line carries 300 MW and
        // half of any extra MW of load: -0.5.
        check(values, "0/-1", -0.5, 300);
        // An injection at the slack is balanced by the slack itself, so GEN moves nothing.
        check(values, "1/-1", 0, 300);
        check(values, "2/-1", -0.5, 300);
        check(values, "3/-1", -0.2, 300);
        // weights summing to 0.8: the load's share is its own weight, 0.3 * -0.5
        check(values, "5/-1", -0.15, 300);
        // NHV1_NHV2_2 out: line 1 carries everything
        check(values, "1/0", 0, 600);
        check(values, "2/0", -1, 600);
        check(values, "3/0", -0.4, 600);
        // c2 trips NHV1_NHV2_1 itself (no flow, statut 1: zeros); the specific factor sees line 2 alone
        check(values, "2/1", 0, 0);
        check(values, "3/1", 0, 0);
        check(values, "4/1", -1, 600);
    }

    @Test
    void acPstFlowAndCurrentAndDcCurrentIsNaN() {
        Network network = PhaseShifterTestCaseFactory.create();
        SensitivityFactor current = factor(BRANCH_CURRENT_1, "L1", TRANSFORMER_PHASE, "PS1", false, ALL);
        Map<String, SensitivityValue> values = run(network, false,
                List.of(factor(BRANCH_ACTIVE_POWER_1, "L1", TRANSFORMER_PHASE, "PS1", false, ALL), current), List.of(), List.of());

        // loop L1 + PS1 + L2 = 400 ohm at 380 kV (Zbase 1444): 100 * 1444 / 400 MW per rad; 100 MW load split 50/50
        double mwPerDeg = -100 * 1444.0 / 400 * Math.PI / 180;
        // This is P / (sqrt(3) * V), with P in MW and V in kV, scaled from kA to A: about 1.519 A
        // per MW at 380 kV.
        double aPerMw = 1000 / (Math.sqrt(3) * 380);
        check(values, "0/-1", mwPerDeg, 50);
        // The current factor is the flow factor times aPerMw, so the 50 MW reference becomes about
        // 75.97 A.
        check(values, "1/-1", mwPerDeg * aPerMw, 50 * aPerMw);

        // The current factor is alone in this list, so its key is 0/-1.
        SensitivityValue dcCurrent = run(network, true, List.of(current), List.of(), List.of()).get("0/-1");
        // JUnit's double assertEquals treats NaN as equal to NaN, so these assertions require NaN
        // outright.
        assertEquals(Double.NaN, dcCurrent.getValue());
        assertEquals(Double.NaN, dcCurrent.getFunctionReference());
    }

    @Test
    void acHvdcSetpointFlowAndCurrent() {
        // S2 hangs on LINE_S2S3 alone: GTH1 100 MW + HVDC1 10 MW go through it, at 400 kV
        Map<String, SensitivityValue> values = run(FourSubstationsNodeBreakerFactory.create(), false, List.of(
                factor(BRANCH_ACTIVE_POWER_1, "LINE_S2S3", HVDC_LINE_ACTIVE_POWER, "HVDC1", false, ALL),
                factor(BRANCH_CURRENT_1, "LINE_S2S3", HVDC_LINE_ACTIVE_POWER, "HVDC1", false, ALL)), List.of(), List.of());
        // About 1.443 A per MW at 400 kV, so the 110 MW reference becomes about 158.8 A.
        double aPerMw = 1000 / (Math.sqrt(3) * 400);
        check(values, "0/-1", 1, 110);
        check(values, "1/-1", aPerMw, 110 * aPerMw);
    }

    @Test
    void unhandledFactorKindFails() {
        // A branch current function with an injection variable has no converter.
        List<SensitivityFactor> factors = List.of(factor(BRANCH_CURRENT_1, "NHV1_NHV2_1", INJECTION_ACTIVE_POWER, "GEN", false, ALL));
        Network network = EurostagTutorialExample1Factory.create();
        // The provider failure reaches the caller wrapped in a CompletionException, so the message
        // is read from its cause.
        CompletionException e = assertThrows(CompletionException.class, () -> run(network, false, factors, List.of(), List.of()));
        assertEquals("Cannot find a converter for function type BRANCH_CURRENT_1, variable type INJECTION_ACTIVE_POWER and variable set false",
                e.getCause().getMessage());
    }

    @Test
    void organizerRejectsNonQuadripoleResult() {
        // This builds by hand the smallest ADN with one output section, whose load-flow result
        // holds a single DC sensitivity result typed as a groupe.
        ResSensiDC result = new ResSensiDC();
        result.setType(TypeEntite.ENTITE_GROUPE.value());
        ResultatLF resLF = new ResultatLF();
        resLF.getContrTransitOrContrTensionOrContrRegulation().add(result);
        DonneesADN.Modele.Sorties.SortieHades sortie = new DonneesADN.Modele.Sorties.SortieHades();
        sortie.setResLF(resLF);
        DonneesADN.Modele.Sorties sorties = new DonneesADN.Modele.Sorties();
        sorties.getSortieHades().add(sortie);
        DonneesADN adn = new DonneesADN();
        adn.setModele(new DonneesADN.Modele());
        adn.getModele().setSorties(sorties);
        PowsyblException e = assertThrows(PowsyblException.class, () -> AdnOutputOrganizer.organize(adn));
        // The 2 in the message is the value of TypeEntite.ENTITE_GROUPE set above.
        assertEquals("Part of ADN file not treated yet: 2", e.getMessage());
    }

    @Test
    void adnInputOrdersVariablesAndCarriesConfiguredParameters() {
        // example/config.yml: hades2-default-sensitivity-parameters computeInitialLoadflow true, equationTypePst ANGLE_SHIFT_EQ
        Network network = FourSubstationsNodeBreakerFactory.create();
        List<SensitivityFactor> factors = List.of(
                factor(BRANCH_ACTIVE_POWER_1, "LINE_S2S3", TRANSFORMER_PHASE, "TWT", false, ALL),
                factor(BRANCH_ACTIVE_POWER_1, "LINE_S2S3", HVDC_LINE_ACTIVE_POWER, "HVDC1", false, ALL),
                factor(BRANCH_ACTIVE_POWER_1, "LINE_S2S3", INJECTION_ACTIVE_POWER, "GTH1", false, ALL));
        // The context is built directly: the lambda replays each factor into the handler, the
        // contingency provider returns none, and no variable sets are given.
        ADNSensitivityConversionContext context = new ADNSensitivityConversionContext(new StringToIntMapper<>(ADNSubset.class),
                Hades2ADNConversionContext.TypeCalcul.SENSI_AS, false, SensitivityAnalysisParameters.load(),
                handler -> factors.forEach(f -> handler.onFactor(f.getFunctionType(), f.getFunctionId(), f.getVariableType(),
                        f.getVariableId(), f.isVariableSet(), f.getContingencyContext())), n -> List.of(), List.of(), network);
        DonneesADN adn = new ADNSensitivityConverter(network).convertForSensi(context);

        // injections first, then HVDC lines, then phase shifters
        assertEquals(List.of("Generators", "HVDCs", "PSTs"), adn.getModele().getEntrees().getEntreesHades().getRegroup().stream().map(r -> r.getNom()).toList());
        ParamHades.ParamSensi paramSensi = adn.getModele().getParametres().getParamHades().getParamSensi();
        assertEquals("true", paramSensi.getCalculLf());
        // Per the configuration above, computeInitialLoadflow arrives as the string "true", and
        // ANGLE_SHIFT_EQ arrives as typeEqTd 1.
        assertEquals(1, paramSensi.getTypeEqTd());
    }
}
