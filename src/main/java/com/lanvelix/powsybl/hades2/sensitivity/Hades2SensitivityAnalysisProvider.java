/*
 * Runs a Hades2 sensitivity analysis as one external command through the computation manager. In
 * before, the chosen network variant is converted, with the factors, contingencies and variable
 * sets, into a gzipped ADN input in the working directory. In after, the gzipped ADN output is
 * read back and turned into sensitivity values for the value writer. The conversion context built
 * in before is kept by the handler and reused in after, so the mapper numbers given at export time
 * are the ones used to match each result to its contingency.
 */
package com.lanvelix.powsybl.hades2.sensitivity;

import com.google.auto.service.AutoService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.computation.AbstractExecutionHandler;
import com.powsybl.computation.CommandExecution;
import com.powsybl.computation.ComputationManager;
import com.powsybl.computation.ExecutionEnvironment;
import com.powsybl.computation.ExecutionReport;
import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.util.Networks;
import com.powsybl.iidm.parameters.ParameterDefaultValueConfig;
import com.powsybl.sensitivity.SensitivityAnalysisParameters;
import com.powsybl.sensitivity.SensitivityAnalysisProvider;
import com.powsybl.sensitivity.SensitivityFactorReader;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityValueWriter;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.commons.PowsyblRteCoreVersion;
import com.lanvelix.powsybl.hades2.Hades2Config;
import com.lanvelix.powsybl.hades2.Hades2Util;
import com.lanvelix.powsybl.iidm.export.adn.ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNExporter;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNUtils;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sensitivity analysis with Hades2: the factors become monitored quadripoles and regroups of an
 * ADN file, each contingency a variante; the solver's sensitivities are written back per factor,
 * for the base case, then for each contingency.
 */
@AutoService(SensitivityAnalysisProvider.class)
public class Hades2SensitivityAnalysisProvider implements SensitivityAnalysisProvider {

    /**
     * Prefix of the working directory that the execution environment creates for each run.
     */
    private static final String WORKING_DIR_PREFIX = "itesla_hades2_sensi_";

    /**
     * Memoized in the constructor, so the configuration is read on the first run only and that
     * same instance serves every later run.
     */
    private final Supplier<Hades2Config> configSupplier;

    public Hades2SensitivityAnalysisProvider() {
        // Reads the Hades2 configuration from its property file, lazily, through the memoized
        // supplier.
        this(Hades2Config::fromPropertyFile);
    }

    public Hades2SensitivityAnalysisProvider(Supplier<Hades2Config> configSupplier) {
        this.configSupplier = Suppliers.memoize(Objects.requireNonNull(configSupplier));
        // Creates the shared JAXB context here, once per JVM, so it already exists when a run
        // first marshals the ADN input.
        ADNUtils.loadJaxbContext();
    }

    @Override
    public String getName() {
        return "Hades2";
    }

    @Override
    public String getVersion() {
        // The version properties of this project, copied into an immutable map and returned in its
        // text form.
        return ImmutableMap.builder().putAll(new PowsyblRteCoreVersion().toMap()).build().toString();
    }

    @Override
    public CompletableFuture<Void> run(Network network, String workingVariantId, SensitivityFactorReader factorReader,
                                       SensitivityValueWriter valueWriter, List<Contingency> contingencies,
                                       List<SensitivityVariableSet> variableSets, SensitivityAnalysisParameters parameters,
                                       ComputationManager computationManager, Reporter reporter) {
        // A null configuration fails here, before any working directory is created.
        Hades2Config config = Objects.requireNonNull(configSupplier.get());
        // When the configuration sets debug, the environment is built in debug mode, which in
        // powsybl keeps the working directory after the run.
        ExecutionEnvironment env = new ExecutionEnvironment(config.createEnv(), WORKING_DIR_PREFIX, config.isDebug());
        // Checks the installed Hades2 with the configured version command before the execution is
        // handed to the computation manager.
        Hades2Util.checkHades2Version(env, computationManager, config.getVersionCommand());

        return computationManager.execute(env, new AbstractExecutionHandler<Void>() {

            // Set by before and read by after, so after depends on before having run first on the
            // same handler.
            private ADNSensitivityConversionContext context;

            @Override
            public List<CommandExecution> before(Path workingDir) throws IOException {
                // The conversion reads the network's working variant, so it is switched before the
                // converter is built.
                network.getVariantManager().setWorkingVariant(workingVariantId);
                // Only the couplers flag and a fresh mapper are taken from the platform's default
                // ADN export settings.
                ADNConversionContext exportContext = ADNExporter.createContext(new ParameterDefaultValueConfig(PlatformConfig.defaultConfig()));
                // The contingencies list is passed as a provider that ignores its network argument
                // and always returns the same list.
                context = new ADNSensitivityConversionContext(exportContext.getMapper(), Hades2ADNConversionContext.TypeCalcul.SENSI_AS,
                        exportContext.isWithCouplers(), parameters, factorReader, n -> contingencies, variableSets, network);
                // The conversion numbers the ADN objects and variantes in the context's mapper;
                // after resolves the solver's output through these same numbers.
                DonneesADN adnIn = new ADNSensitivityConverter(network).convertForSensi(context);
                // The input is written as UTF-8 XML inside gzip; the try block has to close the
                // writer so that the gzip stream is finished before the command reads the file.
                try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(workingDir.resolve("adn_in.xml.gz"))), StandardCharsets.UTF_8)) {
                    JaxbUtil.marshallElement(DonneesADN.class, adnIn, writer);
                }
                // A single execution of the configured command: count 1, priority 0, tagged with
                // the network's execution tags.
                return Collections.singletonList(new CommandExecution(config.getCommand(), 1, 0, Networks.getExecutionTags(network)));
            }

            @Override
            public Void after(Path workingDir, ExecutionReport report) throws IOException {
                super.after(workingDir, report);
                report.log();
                // The output is read back in the same form as the input: UTF-8 XML inside gzip.
                Path adnOutFile = workingDir.resolve("adn_out.xml.gz");
                // Without an output file there are no results, so the error is built from the
                // gzipped log file of the same working directory instead.
                if (!Files.exists(adnOutFile)) {
                    throw Hades2Util.createInternalErrorException(workingDir.resolve("logs.xml.gz"));
                }
                DonneesADN adnOut;
                try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(adnOutFile)), StandardCharsets.UTF_8)) {
                    adnOut = JaxbUtil.unmarchallReader(DonneesADN.class, reader);
                }
                ADNSensitivityConverter converter = new ADNSensitivityConverter(network);
                // The base-case values are written before any contingency's values.
                write(converter.toValue(context, adnOut), valueWriter);
                // the variantes' results sit in the first sortieHades
                for (DonneesADN.Modele.Sorties.SortieHades.Defaut defaut : adnOut.getModele().getSorties().getSortieHades().get(0).getDefaut()) {
                    // The defaut number is a variante number; the mapper gives back the id the
                    // variante was numbered under, and the context's contingency map gives the
                    // contingency written with these values.
                    Contingency contingency = context.getContingencies().get(context.getMapper().getId(ADNSubset.VARIANTE, defaut.getNum()));
                    write(converter.toValue(context, defaut, contingency, defaut.getNum()), valueWriter);
                }
                return null;
            }
        });
    }

    private static void write(List<SensitivityValue> values, SensitivityValueWriter valueWriter) {
        // Null entries from the converter are dropped; every other value is passed to the writer
        // as its factor index, contingency index, value and function reference.
        values.stream()
                .filter(Objects::nonNull)
                .forEach(value -> valueWriter.write(value.getFactorIndex(), value.getContingencyIndex(), value.getValue(), value.getFunctionReference()));
    }
}
