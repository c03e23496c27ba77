/*
 * Plugs Hades2 into the security-analysis provider lookup: registered as a
 * SecurityAnalysisProvider service, each run builds a new Hades2SecurityAnalysis with
 * configuration read from the property file, adds the caller's interceptors after the built-in
 * ones and starts it on the given variant.
 */
package com.lanvelix.powsybl.hades2;

import com.google.auto.service.AutoService;
import com.google.common.collect.ImmutableMap;
import com.powsybl.computation.ComputationManager;
import com.powsybl.contingency.ContingenciesProvider;
import com.powsybl.iidm.network.Network;
import com.powsybl.security.LimitViolationDetector;
import com.powsybl.security.LimitViolationFilter;
import com.powsybl.security.SecurityAnalysisParameters;
import com.powsybl.security.SecurityAnalysisProvider;
import com.powsybl.security.SecurityAnalysisReport;
import com.powsybl.security.interceptors.SecurityAnalysisInterceptor;
import com.powsybl.security.monitor.StateMonitor;
import com.lanvelix.powsybl.commons.PowsyblRteCoreVersion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoService generates the service registration entry, so a ServiceLoader lookup of
 * SecurityAnalysisProvider finds this class.
 */
@AutoService(SecurityAnalysisProvider.class)
public class Hades2SecurityAnalysisProvider implements SecurityAnalysisProvider {

    private static final Logger LOG = LoggerFactory.getLogger(Hades2SecurityAnalysisProvider.class);

    public Hades2SecurityAnalysisProvider() {
    }

    @Override
    public CompletableFuture<SecurityAnalysisReport> run(Network network, String workingVariantId, LimitViolationDetector limitViolationDetector, LimitViolationFilter limitViolationFilter, ComputationManager computationManager, SecurityAnalysisParameters securityAnalysisParameters, ContingenciesProvider contingenciesProvider, List<SecurityAnalysisInterceptor> interceptors) {
        // A new analysis per call keeps one call's interceptors out of the next; the variant id
        // goes to run, not to the constructor.
        Hades2SecurityAnalysis securityAnalysis = new Hades2SecurityAnalysis(network, limitViolationDetector, limitViolationFilter, computationManager, Hades2Config.fromPropertyFile());
        interceptors.forEach(securityAnalysis::addInterceptor);
        return securityAnalysis.run(workingVariantId, securityAnalysisParameters, contingenciesProvider);
    }

    @Override
    public CompletableFuture<SecurityAnalysisReport> run(Network network, String workingVariantId, LimitViolationDetector detector, LimitViolationFilter filter, ComputationManager computationManager, SecurityAnalysisParameters parameters, ContingenciesProvider contingenciesProvider, List<SecurityAnalysisInterceptor> interceptors, List<StateMonitor> monitors) {
        // Monitors are never used: a non-empty list only produces a warning, and the call falls
        // through to the overload without them.
        if (monitors != null && !monitors.isEmpty()) {
            LOG.warn("Monitoring is not possible with Hades2 implementation. There will not be supplementary information about monitored equipment.");
        }
        return run(network, workingVariantId, detector, filter, computationManager, parameters, contingenciesProvider, interceptors);
    }

    @Override
    public String getName() {
        // Fixed name under which this provider is listed.
        return "Hades2";
    }

    @Override
    public String getVersion() {
        // Copies the version map into an immutable map and returns its string form.
        return ImmutableMap.builder().putAll(new PowsyblRteCoreVersion().toMap()).build().toString();
    }
}
