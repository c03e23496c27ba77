/*
 * Runs a hades2 load flow on each imported network, optionally clamping generator active power
 * targets into their limits first. The clamp setting is read once, from the optional
 * "hades2PostProcessor" module, when the instance is built. process then edits generators in
 * place, reports each change to the reporter and the log, and fails the import when the load flow
 * does not converge.
 */
package com.lanvelix.powsybl.hades2;

import com.google.auto.service.AutoService;
import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.config.ModuleConfig;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;
import com.powsybl.computation.ComputationManager;
import com.powsybl.iidm.import_.ImportPostProcessor;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.Network;
import com.powsybl.loadflow.LoadFlow;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.loadflow.LoadFlowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a service provider, so the importer finds this class by service lookup and selects
 * it by the name getName returns.
 */
@AutoService(ImportPostProcessor.class)
public class Hades2PostProcessor implements ImportPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hades2PostProcessor.class);

    private static final boolean DEFAULT_FIX_GENERATORS_OPERATING_POINT = false;

    private boolean fixGeneratorsOperatingPoint = DEFAULT_FIX_GENERATORS_OPERATING_POINT;

    public Hades2PostProcessor() {
        // A missing module leaves the clamp disabled instead of failing construction.
        ModuleConfig config = PlatformConfig.defaultConfig().getOptionalModuleConfig("hades2PostProcessor").orElse(null);
        if (config != null) {
            fixGeneratorsOperatingPoint = config.getBooleanProperty("fixGeneratorsOperatingPoint", DEFAULT_FIX_GENERATORS_OPERATING_POINT);
        }
    }

    @Override
    public String getName() {
        return "hades2";
    }

    @Override
    public void process(Network network, ComputationManager computationManager, Reporter reporter) {
        if (fixGeneratorsOperatingPoint) {
            for (Generator g : network.getGenerators()) {
                // Each targetP is forced into [minP, maxP]: with maxP 100 and targetP 120 it
                // becomes 100, with minP 10 and targetP 5 it becomes 10. Values already inside the
                // range are left untouched.
                if (g.getTargetP() > g.getMaxP()) {
                    reporter.report(Report.builder()
                        .withKey("fixGeneratorsOperatingPointMaxP")
                        .withDefaultMessage("Fix ${generator} targetP ${targetP} to maxP ${maxP}")
                        .withValue("generator", g.getId())
                        .withTypedValue("targetP", g.getTargetP(), TypedValue.ACTIVE_POWER)
                        .withTypedValue("maxP", g.getMaxP(), TypedValue.ACTIVE_POWER)
                        .withSeverity(TypedValue.WARN_SEVERITY)
                        .build());
                    // Logged before setTargetP so the message still shows the original target.
                    LOGGER.warn("Fix {} targetP {} to maxP {}", g.getId(), g.getTargetP(), g.getMaxP());
                    g.setTargetP(g.getMaxP());
                } else if (g.getTargetP() < g.getMinP()) {
                    reporter.report(Report.builder()
                        .withKey("fixGeneratorsOperatingPointMinP")
                        .withDefaultMessage("Fix ${generator} targetP ${targetP} to minP ${minP}")
                        .withValue("generator", g.getId())
                        .withTypedValue("targetP", g.getTargetP(), TypedValue.ACTIVE_POWER)
                        .withTypedValue("minP", g.getMinP(), TypedValue.ACTIVE_POWER)
                        .withSeverity(TypedValue.WARN_SEVERITY)
                        .build());
                    LOGGER.warn("Fix {} targetP {} to minP {}", g.getId(), g.getTargetP(), g.getMinP());
                    g.setTargetP(g.getMinP());
                }
            }
        }

        // Runs on whichever variant is currently working, with parameters loaded from platform
        // configuration, and passes the same reporter so load flow messages join the clamp
        // reports.
        LoadFlowResult result = new LoadFlow.Runner(new Hades2Provider())
                .run(network, network.getVariantManager().getWorkingVariantId(), computationManager, LoadFlowParameters.load(), reporter);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("\n{}", result.getLogs());
        }
        // A failed load flow is raised as an exception, which stops the import rather than
        // returning an unsolved network.
        if (!result.isOk()) {
            throw new PowsyblException("Load flow diverged");
        }
    }
}
