/*
 * Checks that an external Hades2 executable is in an accepted version range, and turns its gzipped
 * XML error log into a readable exception. The version check runs the version command once through
 * the ComputationManager and parses its stdout with VersionUtil. It then compares positional
 * weights against the half-open range [MIN_VERSION; STRICT_MAX_VERSION[. The error path unmarshals
 * the log with JAXB and joins every record found in the nested contexts.
 */
package com.lanvelix.powsybl.hades2;

import com.google.common.io.CharStreams;
import com.powsybl.commons.PowsyblException;
import com.powsybl.computation.AbstractExecutionHandler;
import com.powsybl.computation.Command;
import com.powsybl.computation.CommandExecution;
import com.powsybl.computation.ComputationManager;
import com.powsybl.computation.ExecutionEnvironment;
import com.powsybl.computation.ExecutionReport;
import com.lanvelix.powsybl.adn.Context;
import com.lanvelix.powsybl.adn.Logs;
import com.lanvelix.powsybl.adn.Record;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

public final class Hades2Util {

    /**
     * Inclusive lower bound of accepted versions; it is compared by weight in checkHades2Version,
     * not element by element.
     */
    static final int[] MIN_VERSION = {6, 6, 0, 4};

    static final int[] STRICT_MAX_VERSION = {6, 8, 0, 0};

    private Hades2Util() {
    }

    /**
     * Builds the exception but does not throw it; callers throw it. If the log file is missing or
     * its contexts hold no records, the message ends with "no log". An unreadable file surfaces as
     * UncheckedIOException instead.
     */
    public static PowsyblException createInternalErrorException(Path logsXmlGzFile) {
        StringBuilder reason = new StringBuilder();
        if (Files.exists(logsXmlGzFile)) {
            try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(logsXmlGzFile)), StandardCharsets.UTF_8)) {
                Logs errorLogs = JaxbUtil.unmarchallReader(Logs.class, reader);
                errorLogs.getCtxt().forEach(c -> reason.append(getReason(c)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new PowsyblException("Error during Hades2 execution: " + (reason.toString().isEmpty() ? "no log" : reason.toString()));
    }

    /**
     * Check that Hades2 version is compatible
     * @return true if version is compatible, otherwise a PowsyblException is thrown
     */
    public static boolean checkHades2Version(ExecutionEnvironment env, ComputationManager computationManager, Command versionCmd) {
        // Runs versionCmd once, and join blocks the caller until after() returns or throws, so an
        // incompatible version reaches the caller as an exception rather than as false.
        return computationManager.execute(env, new AbstractExecutionHandler<Boolean>() {

            @Override
            public List<CommandExecution> before(Path workingDir) {
                return Collections.singletonList(new CommandExecution(versionCmd, 1));
            }

            @Override
            public Boolean after(Path workingDir, ExecutionReport report) throws IOException {
                // The base handler sees the report first; after that, stdout of the single
                // execution (index 0) is parsed.
                super.after(workingDir, report);

                Optional<InputStream> stream = report.getStdOut(versionCmd, 0);
                if (stream.isPresent()) {
                    try (Reader reader = new InputStreamReader(stream.get())) {
                        String stdOut = CharStreams.toString(reader);
                        // first we get the version
                        int[] versionArray = VersionUtil.findVersion(stdOut);

                        // then check version in given interval
                        int length = Math.max(Math.max(MIN_VERSION.length, STRICT_MAX_VERSION.length), versionArray.length); // max length
                        // All three weights use the same length so that components line up: with
                        // length 4, version 6.7.1 weighs 6070100, which lies inside [6060004,
                        // 6080000[.
                        int version = VersionUtil.getVersionWeight(versionArray, length);
                        int min = VersionUtil.getVersionWeight(MIN_VERSION, length);
                        int max = VersionUtil.getVersionWeight(STRICT_MAX_VERSION, length);
                        if (version < min || version >= max) {
                            throw new PowsyblException("Not a compatible version of Hades2 (" + VersionUtil.toString(versionArray) + "). Must be in [" +
                                    VersionUtil.toString(MIN_VERSION) + ";" + VersionUtil.toString(STRICT_MAX_VERSION) + "[.");
                        }
                        return true;
                    }
                } else {
                    throw new PowsyblException("No output for hades2 version command");
                }
            }

        }).join();
    }

    /**
     * Walks the context tree depth first in document order and puts each record value on its own
     * new line, so the final message starts with a line break after the colon.
     */
    private static String getReason(Context context) {
        StringBuilder reason = new StringBuilder();
        context.getRecOrCtxt().forEach(recOrCtxt -> {
            if (recOrCtxt instanceof Context) {
                reason.append(getReason((Context) recOrCtxt));
            } else {
                Record record = (Record) recOrCtxt;
                reason.append(System.lineSeparator())
                        .append(record.getValue());
            }
        });
        return reason.toString();
    }
}
