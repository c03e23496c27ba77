/*
 * Runs a security analysis with the external Hades2 program: the network's chosen variant and its
 * contingencies are written as a gzipped ADN XML file into a working directory, the configured
 * command runs on it through the ComputationManager, and the ADN output is read back and turned
 * into a SecurityAnalysisResult using the detector, filter and interceptors held here. run picks
 * one of three paths: a single execution, a single execution whose report also carries zipped log
 * files, or a parallel run that splits the contingencies into chunks, each on its own temporary
 * variant copy, and merges the results. Handlers switch the network's working variant, so each
 * handler's before() must precede its after().
 */
package com.lanvelix.powsybl.hades2;

import com.google.common.collect.Lists;
import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.compress.ZipPackager;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.computation.AbstractExecutionHandler;
import com.powsybl.computation.CommandExecution;
import com.powsybl.computation.ComputationExceptionBuilder;
import com.powsybl.computation.ComputationManager;
import com.powsybl.computation.ExecutionEnvironment;
import com.powsybl.computation.ExecutionReport;
import com.powsybl.contingency.ContingenciesProvider;
import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ValidationLevel;
import com.powsybl.iidm.network.util.Networks;
import com.powsybl.iidm.parameters.ParameterDefaultValueConfig;
import com.powsybl.security.LimitViolationDetector;
import com.powsybl.security.LimitViolationFilter;
import com.powsybl.security.SecurityAnalysisParameters;
import com.powsybl.security.SecurityAnalysisReport;
import com.powsybl.security.SecurityAnalysisResult;
import com.powsybl.security.SecurityAnalysisResultBuilder;
import com.powsybl.security.SecurityAnalysisResultMerger;
import com.powsybl.security.detectors.DefaultLimitViolationDetector;
import com.powsybl.security.interceptors.DefaultSecurityAnalysisResultContext;
import com.powsybl.security.interceptors.RunningContext;
import com.powsybl.security.interceptors.SecurityAnalysisInterceptor;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.hades2.interceptors.CurrentLimitViolationInterceptor;
import com.lanvelix.powsybl.hades2.interceptors.VoltageLimitViolationInterceptor;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;
import com.lanvelix.powsybl.hades2.result.Hades2SecurityAnalysisResultConverter;
import com.lanvelix.powsybl.iidm.export.adn.ADNSecurityAnalysisParameters;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNExporter;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNUtils;
import com.lanvelix.powsybl.iidm.export.adn.xml.Hades2ADNConverter;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The class is in charge of converting an iidm input file into an ADN file, running the program and converting its ADN results into readable security analysis results.
 *
 */
public class Hades2SecurityAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hades2SecurityAnalysis.class);
    private final Network network;
    private final LimitViolationDetector violationDetector;
    private final LimitViolationFilter violationFilter;
    private final List<SecurityAnalysisInterceptor> interceptors;

    /**
     * Prefix given to the working directories created by the execution environment.
     */
    private static final String WORKING_DIR_PREFIX = "itesla_hades2_as_";
    private static final String HADES2_LOG_GZ = "logs.xml.gz";
    private static final int SINGLE_EXECUTION = 1;
    /**
     * Passed to every ADN conversion context, so couplers are never included in the exported file.
     */
    private static final boolean WITH_COUPLERS = false;

    private final ComputationManager computationManager;
    private final Hades2Config config;
    private final ExecutionEnvironment env;
    /**
     * One command definition shared by every handler; each before() returns this same instance.
     */
    private final CommandExecution cmdExec;
    private final String cmdOutLogFileName;
    private final String cmdErrLogFileName;

    /**
     * Run a security analysis for a network.
     * @param network a network object
     * @param limitViolationFilter the filter to apply on LimitViolations
     * @param computationManager the computation manager
     * @param priority the priority
     * @param config the Hades2 config
     */
    @Deprecated
    public Hades2SecurityAnalysis(Network network, LimitViolationFilter limitViolationFilter, ComputationManager computationManager, int priority, Hades2Config config) {
        // Delegates with a new DefaultLimitViolationDetector and the caller's priority.
        this(network, new DefaultLimitViolationDetector(), limitViolationFilter, computationManager, priority, config);
    }

    public Hades2SecurityAnalysis(Network network, LimitViolationFilter limitViolationFilter, ComputationManager computationManager, Hades2Config config) {
        this(network, new DefaultLimitViolationDetector(), limitViolationFilter, computationManager, config);
    }

    /**
     * Run a default security analysis for a network.
     * @param network a network object
     * @param computationManager the computation manager
     * @param priority the priority
     * @param config the Hades2 config
     */
    @Deprecated
    public Hades2SecurityAnalysis(Network network, ComputationManager computationManager, int priority, Hades2Config config) {
        this(network, new LimitViolationFilter(), computationManager, priority, config);
    }

    public Hades2SecurityAnalysis(Network network, ComputationManager computationManager, Hades2Config config) {
        this(network, new LimitViolationFilter(), computationManager, config);
    }


    /**
     * Unlike the non-deprecated full constructor, this one rejects any network not at
     * STEADY_STATE_HYPOTHESIS validation level and forwards the caller's priority to the command
     * execution; the rest of the state is built the same way.
     */
    @Deprecated
    public Hades2SecurityAnalysis(Network network, LimitViolationDetector detector, LimitViolationFilter limitViolationFilter, ComputationManager computationManager, int priority, Hades2Config config) {
        this.network = Objects.requireNonNull(network);
        if (network.getValidationLevel() != ValidationLevel.STEADY_STATE_HYPOTHESIS) {
            throw new PowsyblException(String.format("Network %s is at validation level %s. Hades2 simulator only " +
                                                     "handles STEADY_STATE_HYPOTHESIS validation level", network.getId(),
                                                     network.getValidationLevel().name()));
        }

        this.violationDetector = Objects.requireNonNull(detector);
        this.violationFilter = Objects.requireNonNull(limitViolationFilter);
        this.computationManager = Objects.requireNonNull(computationManager);
        this.config = Objects.requireNonNull(config);
        this.env = new ExecutionEnvironment(config.createEnv(), WORKING_DIR_PREFIX, config.isDebug());
        this.cmdExec = new CommandExecution(config.getCommand(), SINGLE_EXECUTION, priority, Networks.getExecutionTags(network));
        // The command runs once (SINGLE_EXECUTION), so its stdout and stderr files carry execution
        // index 0; these names are reused to pack or attach logs in SimpleWithLogExecutionHandler.
        this.cmdOutLogFileName = cmdExec.getCommand().getId() + "_0.out";
        this.cmdErrLogFileName = cmdExec.getCommand().getId() + "_0.err";
        this.interceptors = new ArrayList<>();
        // The two built-in interceptors go in first, so any added later through addInterceptor,
        // such as by the provider, come after them in the list.
        addInterceptor(new CurrentLimitViolationInterceptor());
        addInterceptor(new VoltageLimitViolationInterceptor());

        // Done at construction, before any handler marshals or unmarshals ADN XML.
        ADNUtils.loadJaxbContext();
    }

    public Hades2SecurityAnalysis(Network network, LimitViolationDetector detector, LimitViolationFilter limitViolationFilter, ComputationManager computationManager, Hades2Config config) {
        this.network = Objects.requireNonNull(network);
        this.violationDetector = Objects.requireNonNull(detector);
        this.violationFilter = Objects.requireNonNull(limitViolationFilter);
        this.computationManager = Objects.requireNonNull(computationManager);
        this.config = Objects.requireNonNull(config);
        this.env = new ExecutionEnvironment(config.createEnv(), WORKING_DIR_PREFIX, config.isDebug());
        // Same state as the deprecated constructor, but with priority 0 and no validation-level
        // check.
        this.cmdExec = new CommandExecution(config.getCommand(), SINGLE_EXECUTION, 0, Networks.getExecutionTags(network));
        this.cmdOutLogFileName = cmdExec.getCommand().getId() + "_0.out";
        this.cmdErrLogFileName = cmdExec.getCommand().getId() + "_0.err";
        this.interceptors = new ArrayList<>();
        addInterceptor(new CurrentLimitViolationInterceptor());
        addInterceptor(new VoltageLimitViolationInterceptor());

        ADNUtils.loadJaxbContext();
    }

    /**
     * Null is rejected; the list is shared with every handler's result builder and with the merge
     * step, so only interceptors added before run take part.
     */
    public void addInterceptor(SecurityAnalysisInterceptor interceptor) {
        interceptors.add(Objects.requireNonNull(interceptor));
    }

    /**
     * Returns the number of contingencies per chunk; without the ADN extension it returns the full
     * size, which makes run take a single execution.
     */
    private static int computeChunksSize(int size, SecurityAnalysisParameters securityAnalysisParameters) {
        ADNSecurityAnalysisParameters parameters = securityAnalysisParameters.getExtension(ADNSecurityAnalysisParameters.class);
        if (parameters == null) {
            return size;
        }
        int nbChunks = parameters.getNbChunks();
        int minChunkSize = parameters.getMinChunkSize();
        int maxChunkSize = parameters.getMaxChunkSize();
        LOGGER.debug("Parameters: number of chunks = {}, min/max chunks size = [{},{}].", nbChunks, minChunkSize, maxChunkSize);

        // Compute the chunks size
        int subListSize = ceilDiv(size, nbChunks);
        subListSize = Math.max(subListSize, minChunkSize);
        subListSize = Math.min(subListSize, maxChunkSize);
        LOGGER.debug("Actual chunks size = {}", subListSize);

        return subListSize;
    }

    /**
     * The list is fetched here only to count it and, on the parallel path, to split it; the single
     * paths pass the provider itself on to the ADN conversion context instead of this list.
     */
    public CompletableFuture<SecurityAnalysisReport> run(String workingStateId, SecurityAnalysisParameters securityAnalysisParameters, ContingenciesProvider contingenciesProvider) {
        Objects.requireNonNull(workingStateId);
        Objects.requireNonNull(securityAnalysisParameters);
        Objects.requireNonNull(contingenciesProvider);
        List<Contingency> contingencies = contingenciesProvider.getContingencies(network);
        int size = contingencies.size();
        int chunkSize = computeChunksSize(size, securityAnalysisParameters);
        if (config.isWithLogs()) {
            // Log packing is only wired for a single execution, so a chunked run with logs enabled
            // stops here with an exception.
            if (chunkSize < size) {
                throw new PowsyblException("Not implemented yet");
            }
            return computationManager.execute(env, new SimpleWithLogExecutionHandler(new SimpleExecutionHandler(securityAnalysisParameters, contingenciesProvider, workingStateId)));
        } else {
            CompletableFuture<SecurityAnalysisResult> completable;
            // Chunking happens only when a chunk is smaller than the whole list; with 0
            // contingencies and no extension, chunkSize 0 equals size and the single path runs.
            if (chunkSize < size) {
                completable = runParallel(contingencies, chunkSize, workingStateId, securityAnalysisParameters);
            } else {
                completable = computationManager.execute(env,
                        new SimpleExecutionHandler(securityAnalysisParameters, contingenciesProvider, workingStateId));
            }
            // Without logs, the result is wrapped in a report that carries no log bytes.
            return completable
                    .thenApply(SecurityAnalysisReport::new);
        }
    }

    /**
     * Ceiling division through floor division of the negated dividend: x=10, y=4 gives
     * floorDiv(-10, 4) = -3, negated to 3.
     */
    private static int ceilDiv(int x, int y) {
        return -Math.floorDiv(-x, y);
    }

    private CompletableFuture<SecurityAnalysisResult> runParallel(List<Contingency> contingencies, int chunkSize, String workingStateId,
                                                                  SecurityAnalysisParameters securityAnalysisParameters) {
        // Create sublists
        List<List<Contingency>> partition = Lists.partition(contingencies, chunkSize);
        LOGGER.debug("Created {} sublists", partition.size());
        List<ContingenciesProvider> providerList = new ArrayList<>();

        // Create a contingencies provider for each sublist
        partition.forEach(subList -> providerList.add(n -> subList));

        // Results are stored by chunk index, so the merged result keeps partition order whatever
        // order the tasks complete in.
        SecurityAnalysisResult[] results = new SecurityAnalysisResult[partition.size()];
        CompletableFuture<SecurityAnalysisResult>[] tasks = new CompletableFuture[partition.size()];

        // For each sublist, run the computation
        for (int i = 0; i < partition.size(); i++) {
            ContingenciesProvider subListProvider = providerList.get(i);
            int taskIndex = i;
            // All chunks share one environment and command definition; each gets its own handler,
            // hence its own temporary variant and ADN conversion context.
            tasks[taskIndex] = computationManager.execute(env, new SubTaskExecutionHandler(securityAnalysisParameters, subListProvider, workingStateId, taskIndex))
                    .thenApply(res -> {
                        results[taskIndex] = res;
                        return res;
                    });
        }

        // Merges all the computations and return the merged result
        return CompletableFuture.allOf(tasks).thenApply(c -> {
            SecurityAnalysisResult result = SecurityAnalysisResultMerger.merge(results);
            DefaultSecurityAnalysisResultContext context = new DefaultSecurityAnalysisResultContext(network);
            interceptors.forEach(o -> o.onSecurityAnalysisResult(result, context));
            return result;
        });
    }

    /**
     * Handles one Hades2 run over all contingencies its provider yields: before() prepares the
     * input, after() reads and converts the output. getComputationStateId is the hook a subclass
     * overrides to point both steps at another variant.
     */
    private class SimpleExecutionHandler extends AbstractExecutionHandler<SecurityAnalysisResult> {

        protected final String workingStateId;
        protected final Hades2ADNConversionContext adnContext;

        SimpleExecutionHandler(SecurityAnalysisParameters parameters, ContingenciesProvider contingenciesProvider, String workingStateId) {
            this.workingStateId = workingStateId;
            // Each handler builds its own AS-type context from the platform config's default
            // parameter values; the same context later goes to AdnObjectMapper, so input and
            // output are mapped with the same settings.
            this.adnContext = new Hades2ADNConversionContext(Hades2ADNConversionContext.TypeCalcul.AS, ADNExporter.createContext(new ParameterDefaultValueConfig(PlatformConfig.defaultConfig())));
            adnContext.withCouplers(WITH_COUPLERS);
            adnContext.setSecurityAnalysisParameters(parameters);
            adnContext.setContingenciesProvider(contingenciesProvider);
        }

        /**
         * Converts whatever variant is current, so the variant must be selected first; the XML is
         * written as UTF-8 into the gzipped adn_in.xml.gz, and closing the writer finishes the
         * gzip stream.
         */
        protected void writeAdnFile(Path workingDir) throws IOException {
            DonneesADN adnIn = new Hades2ADNConverter(network).convert(adnContext, Reporter.NO_OP);
            try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(workingDir.resolve("adn_in.xml.gz"))), StandardCharsets.UTF_8)) {
                JaxbUtil.marshallElement(DonneesADN.class, adnIn, writer);
            }
        }

        protected String getComputationStateId() {
            return workingStateId;
        }

        @Override
        public List<CommandExecution> before(Path workingDir) throws IOException {
            // The version is checked first, then the variant is selected, because writeAdnFile
            // converts whatever variant is current.
            Hades2Util.checkHades2Version(env, computationManager, config.getVersionCommand());
            network.getVariantManager().setWorkingVariant(getComputationStateId());

            // We output the ADN file in the working directory
            writeAdnFile(workingDir);

            // We run the command
            return Collections.singletonList(cmdExec);
        }

        @Override
        public SecurityAnalysisResult after(Path workingDir, ExecutionReport report) throws IOException {
            // The base class handles the execution report before the ADN output is read.
            super.after(workingDir, report);
            report.log();
            DonneesADN.Modele.Sorties.SortieHades sortieHades = getHadesResult(workingDir);
            return convertResult(sortieHades);
        }

        /**
         * Only the first SortieHades entry of the output is used; if adn_out.xml.gz is absent, the
         * exception is built from the path of the Hades2 log file instead.
         */
        private DonneesADN.Modele.Sorties.SortieHades getHadesResult(Path workingDir) throws IOException {
            Path adnOutFile = workingDir.resolve("adn_out.xml.gz");
            if (Files.exists(adnOutFile)) {
                // Read the output ADN file
                try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(adnOutFile)), StandardCharsets.UTF_8)) {
                    DonneesADN adnOut = JaxbUtil.unmarchallReader(DonneesADN.class, reader);
                    return adnOut.getModele().getSorties().getSortieHades().get(0);
                }
            } else {
                throw Hades2Util.createInternalErrorException(workingDir.resolve(HADES2_LOG_GZ));
            }
        }

        /**
         * The computation variant is selected again before the running context is built, so the
         * converter and builder read the state of the variant the input came from; the builder
         * applies this analysis's filter and interceptors.
         */
        private SecurityAnalysisResult convertResult(DonneesADN.Modele.Sorties.SortieHades sortieHades) {
            AdnObjectMapper adnMapper = new AdnObjectMapper(network, adnContext);
            String computationStateId = getComputationStateId();
            network.getVariantManager().setWorkingVariant(computationStateId);
            RunningContext runningContext = new RunningContext(network, computationStateId);
            SecurityAnalysisResultBuilder builder = new SecurityAnalysisResultBuilder(violationFilter, runningContext, interceptors);

            Hades2SecurityAnalysisResultConverter converter = new Hades2SecurityAnalysisResultConverter(adnMapper, violationDetector, builder);
            return converter.convert(sortieHades);
        }

    }

    /**
     * Wraps a SimpleExecutionHandler so the report also carries the Hades2 log and the command's
     * stdout and stderr files, zipped together; before() is passed through unchanged.
     */
    private class SimpleWithLogExecutionHandler extends AbstractExecutionHandler<SecurityAnalysisReport> {
        private final SimpleExecutionHandler delegate;

        public SimpleWithLogExecutionHandler(SimpleExecutionHandler simpleExecutionHandler) {
            this.delegate = Objects.requireNonNull(simpleExecutionHandler);
        }

        @Override
        public List<CommandExecution> before(Path workingDir) throws IOException {
            return delegate.before(workingDir);
        }

        @Override
        public SecurityAnalysisReport after(Path workingDir, ExecutionReport report) {
            // Any failure, whether in conversion or in zipping, is rethrown as a computation
            // exception with whichever of the three log files exist attached.
            try {
                SecurityAnalysisResult result = delegate.after(workingDir, report);
                SecurityAnalysisReport saReport = new SecurityAnalysisReport(result);

                // add logs to result
                byte[] gzBytes = ZipPackager.archiveFilesToZipBytes(workingDir, HADES2_LOG_GZ, cmdOutLogFileName, cmdErrLogFileName);
                return saReport.setLogBytes(gzBytes);
            } catch (Exception e) {
                // catching exceptions to retrieve logs in case of error
                ComputationExceptionBuilder ceb = new ComputationExceptionBuilder(e);
                ceb.addOutLogIfExists(workingDir.resolve(cmdOutLogFileName))
                   .addErrLogIfExists(workingDir.resolve(cmdErrLogFileName))
                   .addFileIfExists(workingDir.resolve(HADES2_LOG_GZ));
                throw ceb.build();
            }
        }
    }

    /**
     * Runs one chunk on a temporary copy of the source variant, named with a random UUID so
     * concurrent chunks get distinct variant ids; overriding getComputationStateId makes the
     * inherited before() and convertResult() use the copy.
     */
    private class SubTaskExecutionHandler extends SimpleExecutionHandler {

        private final String tmpWorkingStateId;
        private final int index;

        SubTaskExecutionHandler(SecurityAnalysisParameters parameters, ContingenciesProvider contingenciesProvider,
                                String workingStateId, int index) {
            super(parameters, contingenciesProvider, workingStateId);
            this.tmpWorkingStateId = "hades2-security-analysis-tmp-" + UUID.randomUUID();
            this.index = index;
        }

        @Override
        protected String getComputationStateId() {
            return tmpWorkingStateId;
        }

        @Override
        public List<CommandExecution> before(Path workingDir) throws IOException {
            LOGGER.debug("Starting computation for subset {}", index);
            // The copy is made from the source variant and selected here; super.before selects the
            // same copy again.
            network.getVariantManager().cloneVariant(workingStateId, tmpWorkingStateId);
            network.getVariantManager().setWorkingVariant(tmpWorkingStateId);
            try {
                return super.before(workingDir);
            } catch (IOException | RuntimeException e) {
                // No after() follows a failed before(): the temporary copy is dropped here.
                network.getVariantManager().setWorkingVariant(workingStateId);
                network.getVariantManager().removeVariant(tmpWorkingStateId);
                throw e;
            }
        }

        @Override
        public SecurityAnalysisResult after(Path workingDir, ExecutionReport report) throws IOException {
            LOGGER.debug("End of computation for subset {}", index);
            try {
                return super.after(workingDir, report);
            } finally {
                // Switches back to the source variant, then drops the temporary copy, also when the run failed.
                network.getVariantManager().setWorkingVariant(workingStateId);
                network.getVariantManager().removeVariant(tmpWorkingStateId);
            }
        }
    }
}
