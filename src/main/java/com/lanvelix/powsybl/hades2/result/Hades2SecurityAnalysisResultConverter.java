/*
 * Turns Hades2 ADN output into a SecurityAnalysisResult. It builds the pre-contingency result
 * first, and builds one result per contingency only when the base case succeeded. For each
 * successful load-flow result it walks the constraints: AC transits, DC transits and voltages.
 * Each constraint is mapped to a branch or bus and its ADN value is converted to a current or
 * voltage. That value goes to the LimitViolationDetector, and any reported violation is added to
 * the builder with a context wrapping the ADN element. The single DetectionState persists across
 * convert calls, so a second call on the same instance skips points already checked.
 */
package com.lanvelix.powsybl.hades2.result;

import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.security.LimitViolation;
import com.powsybl.security.LimitViolationDetector;
import com.powsybl.security.SecurityAnalysisResult;
import com.powsybl.security.SecurityAnalysisResultBuilder;
import com.powsybl.security.interceptors.SecurityAnalysisResultContext;
import com.lanvelix.powsybl.adn.ContrTension;
import com.lanvelix.powsybl.adn.ContrTransit;
import com.lanvelix.powsybl.adn.ContrTransitDC;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.ResultatLF;
import com.lanvelix.powsybl.adn.TypeStatut;
import com.lanvelix.powsybl.hades2.interceptors.Hades2ContingencyContext;
import com.lanvelix.powsybl.hades2.interceptors.Hades2ContrTension;
import com.lanvelix.powsybl.hades2.interceptors.Hades2ContrTransit;
import com.lanvelix.powsybl.hades2.interceptors.Hades2ContrTransitDC;
import com.lanvelix.powsybl.iidm.export.adn.ADNHelper;

import java.util.Objects;
import java.util.function.Consumer;

public class Hades2SecurityAnalysisResultConverter {

    private final AdnObjectMapper adnMapper;
    private final LimitViolationDetector violationDetector;
    private final SecurityAnalysisResultBuilder resultBuilder;
    private final DetectionState detectionState;

    /**
     * Tolerance, in the units returned by currentFromAdnActivePower, for matching a converted DC
     * limit against the current limits on side two.
     */
    private static final float EPSILON = 0.001f;

    public Hades2SecurityAnalysisResultConverter(AdnObjectMapper adnMapper,
                                                 LimitViolationDetector violationDetector,
                                                 SecurityAnalysisResultBuilder resultBuilder) {
        this.adnMapper = Objects.requireNonNull(adnMapper);
        this.violationDetector = Objects.requireNonNull(violationDetector);
        this.resultBuilder = Objects.requireNonNull(resultBuilder);
        this.detectionState = new DetectionState();
    }

    /**
     * A null output or a non-OK base case marks the pre-contingency result as failed and leaves
     * out every contingency result.
     */
    public SecurityAnalysisResult convert(DonneesADN.Modele.Sorties.SortieHades sortieHades) {

        boolean isComputationOk = createPreContingencyResult(sortieHades);
        if (isComputationOk) {
            createPostContingencyResults(sortieHades);
        }
        return resultBuilder.build();
    }

    private void checkCurrent(Contingency contingency, ContrTransit contrTransit, Consumer<LimitViolation> handler) {
        Branch branch = adnMapper.getBranch(contrTransit.getOuvrage());
        // Side ONE when isCoteOr is true, otherwise side TWO.
        Branch.Side side = contrTransit.isCoteOr() ? Branch.Side.ONE : Branch.Side.TWO;

        // Returns early when this (contingency, branch, side) point was already seen, so repeated
        // constraints yield at most one check.
        if (detectionState.isChecked(contingency, branch, side)) {
            return;
        }

        double ratedV = branch.getTerminal(side).getVoltageLevel().getNominalV();
        // A contingency selects the post-event value (getApres) and the contingency-aware detector
        // overload. A null contingency is the base case, which uses getAvant. Either value is
        // converted with the nominal voltage of that side's voltage level.
        if (contingency != null) {
            float current = ADNHelper.currentFromAdn(contrTransit.getApres(), ratedV);
            violationDetector.checkCurrent(contingency, branch, side, current, handler);
        } else {
            float current = ADNHelper.currentFromAdn(contrTransit.getAvant(), ratedV);
            violationDetector.checkCurrent(branch, side, current, handler);
        }
    }

    private void checkCurrent(Contingency contingency, ContrTransitDC contrTransit, Consumer<LimitViolation> handler) {
        Branch branch = adnMapper.getBranch(contrTransit.getOuvrage());
        // A constraint whose branch index does not resolve to a branch is skipped silently.
        if (branch != null) {

            // ADN does not state the side for DC transits, so the side is inferred from the
            // branch's current limits.
            Branch.Side side = getSide(branch, contrTransit);

            if (detectionState.isChecked(contingency, branch, side)) {
                return;
            }

            double ratedV = branch.getTerminal(side).getVoltageLevel().getNominalV();
            // getDcVoltage throws UnsupportedOperationException when the DC init mode is not
            // V_NORMALISE_NDC, which stops the whole conversion.
            double dcVoltage = adnMapper.getDcVoltage(ratedV);

            if (contingency != null) {
                float current = ADNHelper.currentFromAdnActivePower(contrTransit.getApres(), dcVoltage, adnMapper.getDcCosPhi());
                violationDetector.checkCurrent(contingency, branch, side, current, handler);
            } else {
                float current = ADNHelper.currentFromAdnActivePower(contrTransit.getAvant(), dcVoltage, adnMapper.getDcCosPhi());
                violationDetector.checkCurrent(branch, side, current, handler);
            }
        }
    }

    /**
     * Converts the constraint's limit, an active power, to a current using side one's nominal
     * voltage. It then picks side TWO when a side-two limit matches within EPSILON: either a
     * temporary limit with the same acceptable duration, or the permanent limit when tempo is
     * Integer.MAX_VALUE. Otherwise it picks ONE, which includes branches with no side-two limits.
     * Example: a converted limit of 1000.0004 against a permanent limit of 1000 with tempo
     * MAX_VALUE differs by 0.0004, which is under 0.001, so the side is TWO.
     */
    private Branch.Side getSide(Branch branch, ContrTransitDC contrTransit) {
        int tempo = contrTransit.getTempo();
        float activePower = contrTransit.getLimite();
        double nominalV = branch.getTerminal1().getVoltageLevel().getNominalV();
        double dcVoltage = adnMapper.getDcVoltage(nominalV);
        float limit = ADNHelper.currentFromAdnActivePower(activePower, dcVoltage, adnMapper.getDcCosPhi());
        //check on intensity
        Branch.Side side = Branch.Side.ONE;
        if (branch.getCurrentLimits2() != null) {
            boolean side2 = branch.getCurrentLimits2().getTemporaryLimits().stream().anyMatch(l -> l.getAcceptableDuration() == tempo && Math.abs(limit - l.getValue()) < EPSILON);
            if ((tempo == Integer.MAX_VALUE && Math.abs(limit - branch.getCurrentLimits2().getPermanentLimit()) < EPSILON)
                    || side2) {
                side = Branch.Side.TWO;
            }
        }
        return side;
    }

    private void checkCurrent(Contingency contingency, ContrTransit contrTransit,
                              SecurityAnalysisResultBuilder.AbstractLimitViolationsResultBuilder baseBuilder) {
        // Each reported violation gets its own context built from the constraint, so the result
        // can be traced back to the ADN element.
        checkCurrent(contingency, contrTransit, lv -> {
            SecurityAnalysisResultContext context = createContext(contrTransit);
            baseBuilder.addViolation(lv, context);
        });
    }

    private void checkCurrent(Contingency contingency, ContrTransitDC contrTransit,
                              SecurityAnalysisResultBuilder.AbstractLimitViolationsResultBuilder baseBuilder) {
        checkCurrent(contingency, contrTransit, lv -> {
            SecurityAnalysisResultContext context = createContext(contrTransit);
            baseBuilder.addViolation(lv, context);
        });
    }

    private void checkVoltage(Contingency contingency, ContrTension contrTension, Consumer<LimitViolation> handler) {
        // The bus comes from the conversion context's bus map. The once-per-point rule keys on
        // (contingency, bus), with no side.
        Bus bus = adnMapper.getBus(contrTension.getOuvrage());

        if (detectionState.isChecked(contingency, bus)) {
            return;
        }

        double ratedV = bus.getVoltageLevel().getNominalV();
        // The post-event value is used under a contingency, the pre-event value otherwise. Both
        // are converted with the bus's nominal voltage.
        if (contingency != null) {
            float voltage = ADNHelper.voltageFromAdn(contrTension.getApres(), ratedV);
            violationDetector.checkVoltage(contingency, bus, voltage, handler);
        } else {
            float voltage = ADNHelper.voltageFromAdn(contrTension.getAvant(), ratedV);
            violationDetector.checkVoltage(bus, voltage, handler);
        }
    }

    private void checkVoltage(Contingency contingency, ContrTension contrTension,
                              SecurityAnalysisResultBuilder.AbstractLimitViolationsResultBuilder baseBuilder) {
        // Adds each voltage violation with a context built from the ADN voltage constraint.
        checkVoltage(contingency, contrTension, lv -> {
            SecurityAnalysisResultContext context = createContext(contrTension);
            baseBuilder.addViolation(lv, context);
        });
    }

    private void detectLimitViolations(ResultatLF resultLf,
                                       SecurityAnalysisResultBuilder.AbstractLimitViolationsResultBuilder baseBuilder) {
        // A null contingency marks the base case for the checks below.
        detectLimitViolations(null, resultLf, baseBuilder);
    }

    private void detectLimitViolations(Contingency contingency, ResultatLF resultLf,
                                       SecurityAnalysisResultBuilder.AbstractLimitViolationsResultBuilder baseBuilder) {
        // List elements of any type other than the three handled here are ignored.
        for (Object contrainte : resultLf.getContrTransitOrContrTensionOrContrRegulation()) {
            if (contrainte instanceof ContrTransit) {
                checkCurrent(contingency, (ContrTransit) contrainte, baseBuilder);
            } else if (contrainte instanceof ContrTransitDC) {
                checkCurrent(contingency, (ContrTransitDC) contrainte, baseBuilder);
            } else if (contrainte instanceof ContrTension) {
                checkVoltage(contingency, (ContrTension) contrainte, baseBuilder);
            }
        }
    }

    /**
     * @return true if computation result is ok, false otherwise.
     */
    private boolean createPreContingencyResult(DonneesADN.Modele.Sorties.SortieHades sortieHades) {
        // With no output at all, a failed pre-contingency result is still recorded and closed, and
        // false stops convert from building contingency results.
        if (sortieHades == null) {
            resultBuilder.preContingency().setComputationOk(false).endPreContingency();
            return false;
        }
        ResultatLF baseCaseResultLf = sortieHades.getResLF();
        // Only TypeStatut.OK counts as success. Violations are detected only then, yet
        // endPreContingency always runs so the builder leaves the pre-contingency section.
        boolean preContingencyComputationOk = (baseCaseResultLf.getStatut() == TypeStatut.OK);
        SecurityAnalysisResultBuilder.PreContingencyResultBuilder preBuilder = resultBuilder.preContingency()
                .setComputationOk(preContingencyComputationOk);

        if (preContingencyComputationOk) {
            detectLimitViolations(baseCaseResultLf, preBuilder);
        }
        preBuilder.endPreContingency();
        return preContingencyComputationOk;
    }

    private void createPostContingencyResults(DonneesADN.Modele.Sorties.SortieHades sortieHades) {
        if (sortieHades == null) {
            return;
        }
        // Each fault's num is resolved to a contingency, and a context wrapping the fault is
        // attached to its result. Violations are detected only for an OK status, and
        // endContingency closes every entry whatever its status.
        for (DonneesADN.Modele.Sorties.SortieHades.Defaut resultDefaut : sortieHades.getDefaut()) {
            Contingency contingency = adnMapper.getContingency(resultDefaut.getNum());
            ResultatLF postContingencyResultLf = resultDefaut.getResLF();
            boolean postContingencyComputationOk = (postContingencyResultLf.getStatut() == TypeStatut.OK);
            SecurityAnalysisResultBuilder.PostContingencyResultBuilder postBuilder = resultBuilder.contingency(contingency, createContext(resultDefaut));
            postBuilder.setComputationOk(postContingencyComputationOk);
            if (postContingencyComputationOk) {
                detectLimitViolations(contingency, postContingencyResultLf, postBuilder);
            }
            postBuilder.endContingency();
        }
    }

    /**
     * Each createContext overload wraps the shared mapper with one ADN element, so the context can
     * resolve that element's indices later.
     */
    private SecurityAnalysisResultContext createContext(DonneesADN.Modele.Sorties.SortieHades.Defaut defaut) {
        return new Hades2ContingencyContext(adnMapper, defaut);
    }

    private SecurityAnalysisResultContext createContext(ContrTransit transit) {
        return new Hades2ContrTransit(adnMapper, transit);
    }

    private SecurityAnalysisResultContext createContext(ContrTransitDC transit) {
        return new Hades2ContrTransitDC(adnMapper, transit);
    }

    private SecurityAnalysisResultContext createContext(ContrTension contrTension) {
        return new Hades2ContrTension(adnMapper, contrTension);
    }
}
