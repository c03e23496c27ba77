/*
 * Runs the Hades2 simulator as an external load-flow command through a ComputationManager. run()
 * checks the network's validation level, loads the memoized config and checks the simulator
 * version, then hands an execution handler to the manager. The handler's before step converts the
 * working variant into a gzip-compressed ADN XML input file. Its after step reads the log and
 * output files back into reporters, per-component results and metrics, moves slack terminals and
 * writes the computed state into the network. The conversion context made in before is kept by the
 * handler and reused in after, because its mapper translates ADN numbers back into IIDM ids.
 */
package com.lanvelix.powsybl.hades2;

import com.google.auto.service.AutoService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;
import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.config.ModuleConfig;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.commons.extensions.Extension;
import com.powsybl.commons.extensions.ExtensionJsonSerializer;
import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;
import com.powsybl.computation.AbstractExecutionHandler;
import com.powsybl.computation.Command;
import com.powsybl.computation.CommandExecution;
import com.powsybl.computation.ComputationManager;
import com.powsybl.computation.ExecutionEnvironment;
import com.powsybl.computation.ExecutionReport;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.ComponentConstants;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ValidationLevel;
import com.powsybl.iidm.network.extensions.SlackTerminal;
import com.powsybl.iidm.network.util.Networks;
import com.powsybl.iidm.parameters.ParameterDefaultValueConfig;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.loadflow.LoadFlowProvider;
import com.powsybl.loadflow.LoadFlowResult;
import com.powsybl.loadflow.LoadFlowResultImpl;
import com.powsybl.loadflow.resultscompletion.z0flows.Z0FlowsCompletion;
import com.lanvelix.powsybl.adn.Context;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.Logs;
import com.lanvelix.powsybl.adn.Record;
import com.lanvelix.powsybl.adn.ResultatLF;
import com.lanvelix.powsybl.adn.TypeStatut;
import com.lanvelix.powsybl.commons.PowsyblRteCoreVersion;
import com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.ADNUpdater;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.json.JsonADNLoadFlowParametersSerializer;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNExporter;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNUtils;
import com.lanvelix.powsybl.iidm.export.adn.xml.Hades2ADNConverter;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbAdnNetwork;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a LoadFlowProvider service, so ServiceLoader-based lookup finds this class without
 * explicit wiring.
 */
@AutoService(LoadFlowProvider.class)
public class Hades2Provider implements LoadFlowProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hades2Provider.class);

    /**
     * Prefix of the working directories that the ExecutionEnvironment creates for each run.
     */
    private static final String WORKING_DIR_PREFIX = "itesla_hades2_";

    /**
     * Platform-config module whose properties loadSpecificParameters(PlatformConfig) reads.
     */
    static final String MODULE_NAME = "hades2-default-parameters";

    /**
     * Memoized in the constructor, so the config is built at most once per provider, on first
     * get(), and both run() and the handler share that one instance.
     */
    private final Supplier<Hades2Config> configSupplier;

    public Hades2Provider() {
        // Defers reading the property file until the first run, thanks to the memoizing
        // constructor.
        this(Hades2Config::fromPropertyFile);
    }

    /**
     * @deprecated use the no-args constructor or Hades2Provider(Supplier<Hades2Config>) instead.
     */
    @Deprecated
    public Hades2Provider(Hades2Config config) {
        this(() -> config);
    }

    public Hades2Provider(Supplier<Hades2Config> configSupplier) {
        // A null supplier fails here rather than at first run.
        this.configSupplier = Suppliers.memoize(Objects.requireNonNull(configSupplier));
        ADNUtils.loadJaxbContext();
    }

    @Override
    public String getName() {
        return "Hades2";
    }

    @Override
    public String getVersion() {
        // The version string is the core version map rendered through Map.toString, giving text of
        // the form "{key=value, ...}".
        return ImmutableMap.builder()
                .putAll(new PowsyblRteCoreVersion().toMap())
                .build()
                .toString();
    }

    /**
     * Logs the parameters at debug level to both the reporter and SLF4J, converts the network and
     * writes adn_in.xml.gz into the working directory. The returned context must be passed to
     * after() so that output numbers can be mapped back to ids.
     */
    private Hades2ADNConversionContext before(Network network, LoadFlowParameters parameters, Path workingDir, boolean debug, Reporter reporter) throws IOException {
        Objects.requireNonNull(parameters);

        reporter.report(Report.builder()
                .withKey("loadflowParameters")
                .withDefaultMessage("Using parameters ${parameters}")
                .withValue("parameters", String.valueOf(parameters))
                .withSeverity(TypedValue.DEBUG_SEVERITY)
                .build());

        LOGGER.debug("Using parameters {}", parameters);

        // Convert IIDM network to Hades2 ADN Model
        Hades2ADNConversionContext context = new Hades2ADNConversionContext(Hades2ADNConversionContext.TypeCalcul.LF, ADNExporter.createContext(new ParameterDefaultValueConfig(PlatformConfig.defaultConfig())));
        context.setLoadFlowParameters(parameters);
        DonneesADN adnIn = new Hades2ADNConverter(network).convert(context, reporter);

        // Write it into the input file of the Hades2 binary
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(workingDir.resolve("adn_in.xml.gz"))), StandardCharsets.UTF_8)) {
            JaxbUtil.marshallElement(DonneesADN.class, adnIn, writer);
        }
        if (debug) {
            // The id mapping is written to mapping.csv only in debug mode, alongside the input
            // file.
            context.getMapper().dump(workingDir.resolve("mapping.csv"));
        }
        return context;
    }

    private static String getMetricValue(Map<String, String> metrics, String metricName) {
        String value = metrics.get(metricName);
        // A missing or empty metric becomes "?". For example, status_0 is absent when no component
        // numbered 0 came back from Hades2.
        return value != null && !value.isEmpty() ? value : "?";
    }

    private void updateSlackBus(Network network, int slackBus, Hades2ADNConversionContext context) {
        // attach the slack terminal to the bus chosen by Hades2
        String id = context.getMapper().getId(ADNSubset.NOEUD, slackBus);
        // Chooses the bus-breaker view with couplers and the bus view otherwise. This is the same
        // choice used for the component map in after(), so ids resolve against the same kind of
        // bus.
        Bus bus = context.isWithCouplers() ? network.getBusBreakerView().getBus(id) : network.getBusView().getBus(id);
        SlackTerminal.attach(bus);
    }

    /**
     * Reads logs.xml.gz into a sub-reporter when the file exists, then requires adn_out.xml.gz.
     * From that file it builds component results and metrics, updates slack terminals and flows,
     * and returns the result. When the output file is missing it throws instead.
     */
    private LoadFlowResultImpl after(Network network, ExecutionReport report, Path workingDir, Hades2ADNConversionContext context, Reporter reporter) throws IOException {
        report.log();

        Map<String, String> metrics = new HashMap<>();
        boolean ok = false;
        List<LoadFlowResult.ComponentResult> componentResults = new ArrayList<>();
        if (!report.getErrors().isEmpty()) {
            // Only the exit code of the first reported error is kept, under the key badExitCode.
            metrics.put("badExitCode", Integer.toString(report.getErrors().get(0).getExitCode()));
        }

        Path adnOutFile = workingDir.resolve("adn_out.xml.gz");
        Path logsXmlGzFile = workingDir.resolve("logs.xml.gz");

        // Logs are reported before the output check, so simulator messages still reach the
        // reporter when the missing output file leads to an exception.
        if (Files.exists(logsXmlGzFile)) {
            // read logs.xml.gz
            Reporter hades2reporter = reporter.createSubReporter("hades2Loadflow", "Logs generated by Hades2 simulator");
            try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(logsXmlGzFile)), StandardCharsets.UTF_8)) {
                Logs errorLogs = JaxbUtil.unmarchallReader(Logs.class, reader);
                for (Context ctxt : errorLogs.getCtxt()) {
                    readCtxt("", ctxt, hades2reporter);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (Files.exists(adnOutFile)) {
            // Read the output file of the Hades2 binary
            Map<Integer, Integer> numCsToNumCc = new HashMap<>();
            // Maps each synchronous component number to its connected component number, so a
            // result can be labelled with both from the single Hades2 component number.
            for (Bus bus : context.isWithCouplers() ? network.getBusBreakerView().getBuses() : network.getBusView().getBuses()) {
                numCsToNumCc.put(bus.getSynchronousComponent().getNum(), bus.getConnectedComponent().getNum());
            }

            try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(adnOutFile)), StandardCharsets.UTF_8)) {
                DonneesADN adnOut = JaxbUtil.unmarchallReader(DonneesADN.class, reader);

                // The first pass only resets slack terminals, and it does so when any component
                // converged and writeSlackBus is set. Folding the reset into the second loop would
                // wipe terminals already attached for earlier components.
                for (DonneesADN.Modele.Sorties.SortieHades resHades : adnOut.getModele().getSorties().getSortieHades()) {
                    ResultatLF resultLF = resHades.getResLF();
                    if (resultLF.getStatut() == TypeStatut.OK) {
                        // first unset previous slack bus, then set new one ad the end
                        if (context.getLoadFlowParameters().isWriteSlackBus()) {
                            SlackTerminal.reset(network);
                        }
                    }
                }

                for (DonneesADN.Modele.Sorties.SortieHades resHades : adnOut.getModele().getSorties().getSortieHades()) {
                    ResultatLF resultLF = resHades.getResLF();
                    // ok becomes true as soon as at least one component converged, even if others
                    // failed.
                    ok |= resultLF.getStatut() == TypeStatut.OK;
                    // Statuses other than OK and ECHEC keep FAILED.
                    LoadFlowResult.ComponentResult.Status status = LoadFlowResult.ComponentResult.Status.FAILED;
                    switch (resultLF.getStatut()) {
                        case OK:
                            status = LoadFlowResult.ComponentResult.Status.CONVERGED;
                            break;
                        case ECHEC:
                            status = LoadFlowResult.ComponentResult.Status.SOLVER_FAILED;
                            break;
                        default:
                            break;
                    }
                    // Subtracting 1 turns Hades2 component 1 into synchronous component 0, the
                    // main component, whose metrics the completion report reads.
                    int numCs = resHades.getNumcc() - 1;
                    int numCc = numCsToNumCc.get(numCs);
                    // Negative iteration counts are clamped to 0 in the component result, while
                    // the nbIter metric keeps the raw value.
                    componentResults.add(new LoadFlowResultImpl.ComponentResultImpl(numCc, numCs, status, Math.max(resultLF.getNbIter(),  0),
                            resHades.getNomNoeudBilan(), resHades.getEcartNoeudBilan()));
                    // Each metric key is suffixed with the synchronous component number, for
                    // example statut_0 or nbIter_0.
                    metrics.put("statut_" + numCs, resultLF.getStatut().name());
                    metrics.put("cause_" + numCs, Integer.toString(resultLF.getCause()));
                    metrics.put("csprMarcheForcee_" + numCs, Integer.toString(resultLF.getCsprMarcheForcee()));
                    metrics.put("dureeCalcul_" + numCs, String.valueOf(resultLF.getDureeCalcul()));
                    metrics.put("pertesFr_" + numCs, String.valueOf(resultLF.getPertesFr()));
                    metrics.put("nbIter_" + numCs, Integer.toString(resultLF.getNbIter()));
                    metrics.put("nomNoeudBilan_" + numCs, resHades.getNomNoeudBilan());
                    metrics.put("ecartNoeudBilan_" + numCs, String.valueOf(resHades.getEcartNoeudBilan()));
                    metrics.put("compensRea_" + numCs, String.valueOf(resHades.getCompensRea()));
                    if (resultLF.getContrTransitOrContrTensionOrContrRegulation() != null) {
                        // Records how many constraints were reported, and only when the list is
                        // present.
                        metrics.put("contraintes_" + numCs, Integer.toString(resultLF.getContrTransitOrContrTensionOrContrRegulation().size()));
                    }
                    metrics.put("dureeCalcul_" + numCs, Float.toString(resultLF.getDureeCalcul()));
                    if (resultLF.getNonVentile() != null) {
                        metrics.put("nonVentile_" + numCs, Float.toString(resultLF.getNonVentile()));
                    }

                    // update slack bus
                    // the previous one has been reset a few lines above
                    if (resultLF.getStatut() == TypeStatut.OK) {
                        if (context.getLoadFlowParameters().isWriteSlackBus()) {
                            updateSlackBus(network, resHades.getNoeudBilan(), context);
                        }
                    }
                }

                // Update IIDM network
                new ADNUpdater(network, context.getMapper()).update(new JaxbAdnNetwork(adnOut.getReseau()), false);
            }

            // The status and iteration count come from the main component's metrics and fall back
            // to "?".
            reporter.report(Report.builder()
                    .withKey("hades2Completion")
                    .withDefaultMessage("Hades2 complete with status ${status} after ${nbIterations} iterations")
                    .withValue("status", getMetricValue(metrics, "statut_" + ComponentConstants.MAIN_NUM))
                    .withValue("nbIterations", getMetricValue(metrics, "nbIter_" + ComponentConstants.MAIN_NUM))
                    .withSeverity(TypedValue.DEBUG_SEVERITY)
                    .build());

            LOGGER.debug("Hades2 complete with status {} after {} iterations", getMetricValue(metrics, "statut_" + ComponentConstants.MAIN_NUM), getMetricValue(metrics, "nbIter_" + ComponentConstants.MAIN_NUM));

            // The raw log XML is attached to the result as text. It stays null when no log file
            // was produced.
            String logsXml = null;
            if (Files.exists(logsXmlGzFile)) {
                try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(logsXmlGzFile)), StandardCharsets.UTF_8)) {
                    logsXml = CharStreams.toString(reader);
                }
            }

            if (ok) {
                // Zero-impedance flows are completed only when some component converged. A line
                // counts as zero-impedance when hypot(R, X) < 1e-4; for example, R = 0 and X =
                // 0.00005 gives 0.00005.
                new Z0FlowsCompletion(network, line -> Math.hypot(line.getR(), line.getX()) < 0.0001).complete();
            }

            return new LoadFlowResultImpl(ok, metrics, logsXml, componentResults);
        } else {
            // Without an output file there is no result, so the error is built from the log file
            // path.
            throw Hades2Util.createInternalErrorException(logsXmlGzFile);
        }
    }

    /**
     * Reports each record under the key prefix plus context name, and recurses into nested
     * contexts with a sub-reporter and an extended prefix. For example, records of context A get
     * key "A", and records of a B nested in A get "A_B".
     */
    private static void readCtxt(String prefixKey, Context ctxt, Reporter hades2reporter) {
        for (Object recOrCtxt : ctxt.getRecOrCtxt()) {
            if (recOrCtxt instanceof Record) {
                Record rec = (Record) recOrCtxt;
                hades2reporter.report(Report.builder()
                        .withKey(prefixKey + ctxt.getNom())
                        .withDefaultMessage(rec.getValue())
                        .withSeverity(Hades2ReportUtil.getHades2Severity(rec.getLevel()))
                        .build());
            } else if (recOrCtxt instanceof Context) {
                Reporter contextReporter = hades2reporter.createSubReporter("Context", ((Context) recOrCtxt).getNom());
                readCtxt(prefixKey + ctxt.getNom() + "_", (Context) recOrCtxt, contextReporter);
            }
        }
    }

    @Override
    public CompletableFuture<LoadFlowResult> run(Network network, ComputationManager computationManager, String workingStateId, LoadFlowParameters parameters, Reporter reporter) {
        Objects.requireNonNull(network);
        Objects.requireNonNull(computationManager);
        Objects.requireNonNull(workingStateId);
        Objects.requireNonNull(parameters);

        // Any other validation level is rejected before config loading or file work.
        if (network.getValidationLevel() != ValidationLevel.STEADY_STATE_HYPOTHESIS) {
            throw new PowsyblException(String.format("Network %s is at validation level %s. Hades2 simulator only handles STEADY_STATE_HYPOTHESIS validation level", network.getId(), network.getValidationLevel().name()));
        }

        Hades2Config config = Objects.requireNonNull(configSupplier.get());
        ExecutionEnvironment env = new ExecutionEnvironment(config.createEnv(), WORKING_DIR_PREFIX, config.isDebug());
        // The version is checked synchronously, before the asynchronous execution starts.
        Hades2Util.checkHades2Version(env, computationManager, config.getVersionCommand());

        return computationManager.execute(env, new AbstractExecutionHandler<LoadFlowResult>() {

            // Set in before() and read in after(), so the manager must call before() first on this
            // same handler instance.
            private Hades2ADNConversionContext context;

            // Every report from both callbacks goes under this single sub-reporter.
            private final Reporter runHades2Reporter = reporter.createSubReporter("runHades2", "Hades2 run");

            @Override
            public List<CommandExecution> before(Path workingDir) throws IOException {
                // Both callbacks select workingStateId, so conversion and update act on the same
                // variant.
                network.getVariantManager().setWorkingVariant(workingStateId);
                context = Hades2Provider.this.before(network, parameters, workingDir, config.isDebug(), runHades2Reporter);
                Command cmd = Hades2Provider.this.configSupplier.get().getCommand();
                // A single execution of the configured command, tagged from the network.
                return Collections.singletonList(new CommandExecution(cmd, 1, 0, Networks.getExecutionTags(network)));
            }

            @Override
            public LoadFlowResult after(Path workingDir, ExecutionReport report) throws IOException {
                super.after(workingDir, report);
                network.getVariantManager().setWorkingVariant(workingStateId);
                return Hades2Provider.this.after(network, report, workingDir, context, runHades2Reporter);
            }
        });
    }

    @Override
    public Optional<ExtensionJsonSerializer> getSpecificParametersSerializer() {
        return Optional.of(new JsonADNLoadFlowParametersSerializer());
    }

    @Override
    public Optional<Extension<LoadFlowParameters>> loadSpecificParameters(PlatformConfig platformConfig) {
        Objects.requireNonNull(platformConfig);
        // A missing module passes null to ADNLoadFlowParameters.load.
        ModuleConfig config = platformConfig.getOptionalModuleConfig(MODULE_NAME).orElse(null);
        return Optional.of(ADNLoadFlowParameters.load(config));
    }

    @Override
    public Optional<Extension<LoadFlowParameters>> loadSpecificParameters(Map<String, String> properties) {
        return Optional.of(ADNLoadFlowParameters.load(properties));
    }

    @Override
    public List<String> getSpecificParametersNames() {
        return ADNLoadFlowParameters.getSpecificParametersNames();
    }
}
