/*
 * Holds the settings for running the hades2 program and turns them into the environment and
 * command lines a powsybl computation manager executes. Settings come from the "hades2" platform
 * module or from the constructors, which chain down to the five-argument one that checks them. The
 * home directory drives everything else: createEnv and getProgram resolve its bin, lib and etc
 * subdirectories, and getCommand and getVersionCommand both launch the program from bin. Instances
 * are immutable once built.
 */
package com.lanvelix.powsybl.hades2;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.powsybl.commons.config.ModuleConfig;
import com.powsybl.commons.config.PlatformConfig;
import com.powsybl.computation.Command;
import com.powsybl.computation.FilePostProcessor;
import com.powsybl.computation.FilePreProcessor;
import com.powsybl.computation.InputFile;
import com.powsybl.computation.OutputFile;
import com.powsybl.computation.SimpleCommandBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Hades2Config {

    /**
     * Fallbacks shared by fromPlatformConfig and by the shorter constructors, so both paths give
     * the same values for settings left unset.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    private static final boolean DEFAULT_DEBUG = false;
    private static final boolean DEFAULT_USE_SAX = false;
    private static final boolean DEFAULT_WITH_LOGS = false;

    private final Path homeDir;
    private final int timeout;
    private final boolean debug;
    private final boolean useSAX;
    private final boolean withLogs;

    /**
     * Reads the "hades2" module from the default platform configuration.
     */
    public static Hades2Config fromPropertyFile() {
        return Hades2Config.fromPlatformConfig(PlatformConfig.defaultConfig());
    }

    public static Hades2Config fromPlatformConfig(PlatformConfig platformConfig) {
        Objects.requireNonNull(platformConfig);
        ModuleConfig config = platformConfig.getModuleConfig("hades2");
        // Unlike the other properties, homeDir is read with no default, so the module must supply
        // it.
        Path homeDir = config.getPathProperty("homeDir");
        int timeout = config.getIntProperty("timeout", DEFAULT_TIMEOUT);
        boolean debug = config.getBooleanProperty("debug", DEFAULT_DEBUG);
        boolean useSAX = config.getBooleanProperty("useSAX", DEFAULT_USE_SAX);
        boolean withLogs = config.getBooleanProperty("withLogs", DEFAULT_WITH_LOGS);
        return new Hades2Config(homeDir, timeout, debug, useSAX, withLogs);
    }

    /**
     * Each shorter constructor fills in the next missing setting with its default and delegates,
     * ending in the validating constructor.
     */
    public Hades2Config(Path homeDir) {
        this(homeDir, DEFAULT_TIMEOUT, DEFAULT_DEBUG);
    }

    public Hades2Config(Path homeDir, int timeout, boolean debug) {
        this(homeDir, timeout, debug, DEFAULT_USE_SAX);
    }

    public Hades2Config(Path homeDir, int timeout, boolean debug, boolean useSAX) {
        this(homeDir, timeout, debug, useSAX, DEFAULT_WITH_LOGS);
    }

    public Hades2Config(Path homeDir, int timeout, boolean debug, boolean useSAX, boolean withLogs) {
        Objects.requireNonNull(homeDir, "home directory is null");
        // -1 means no timeout; any other non-positive value is rejected
        if (timeout < -1 || timeout == 0) {
            throw new IllegalArgumentException("invalid timeout value " + timeout);
        }
        this.homeDir = homeDir;
        this.timeout = timeout;
        this.debug = debug;
        this.useSAX = useSAX;
        this.withLogs = withLogs;
    }

    public Path getHomeDir() {
        return homeDir;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isWithLogs() {
        return withLogs;
    }

    /**
     * The PATH entry holds only the home bin directory rather than adding to an inherited PATH,
     * and the trace file is expected at etc/Trace.conf under the home directory.
     */
    public Map<String, String> createEnv() {
        return ImmutableMap.<String, String>builder()
                .put("DEBUG", "")
                .put("GSR_DICO_LANGUE", "GB")
                .put("PATH", homeDir.resolve("bin").toString())
                .put("LD_LIBRARY_PATH", homeDir.resolve("lib").toString())
                .put("GSR_PATH", homeDir.resolve("etc").toString())
                .put("GSR_TRACE_CONF", homeDir.resolve("etc").resolve("Trace.conf").toString())
                .build();
    }

    public String getProgram() {
        return homeDir.resolve("bin").resolve("hades2").toString();
    }

    /**
     * The fixed file names in the arguments must match the input and output files declared below,
     * since the program reads and writes them in the working directory.
     */
    public Command getCommand() {
        List<String> args = Lists.newArrayList("LF", "adn_in.xml", "adn_out.xml", "logs.xml");
        if (useSAX) {
            // Appended last, after the three file arguments, and only when SAX is enabled.
            args.add("-sax");
        }
        // The input is stored gzipped and unzipped before the run; both outputs are gzipped after
        // it, so readers must expect the .gz forms.
        return new SimpleCommandBuilder()
                .id("h2_lf")
                .program(getProgram())
                .args(args)
                .timeout(timeout)
                .inputFiles(new InputFile("adn_in.xml.gz", FilePreProcessor.FILE_GUNZIP))
                .outputFiles(new OutputFile("adn_out.xml", FilePostProcessor.FILE_GZIP),
                                new OutputFile("logs.xml", FilePostProcessor.FILE_GZIP))
                .build();
    }

    /**
     * Runs the same binary with only --version, with no timeout or files attached.
     */
    public Command getVersionCommand() {
        return new SimpleCommandBuilder()
                .id("h2_version")
                .program(getProgram())
                .args("--version")
                .build();
    }

    @Override
    public String toString() {
        // The builder keeps insertion order, so the output reads like "Hades2Config
        // {homeDir=/opt/h2, timeout=60, debug=false, useSAX=false, withLogs=false}".
        return this.getClass().getSimpleName() + " " +
                ImmutableMap.<String, Object>builder()
                        .put("homeDir", homeDir)
                        .put("timeout", timeout)
                        .put("debug", debug)
                        .put("useSAX", useSAX)
                        .put("withLogs", withLogs)
                        .build().toString();
    }

    /**
     * Returns the flag that decides whether getCommand appends -sax.
     */
    public boolean getSAX() {
        return useSAX;
    }
}
