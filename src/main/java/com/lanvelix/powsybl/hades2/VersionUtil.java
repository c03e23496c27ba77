/*
 * Parses a dotted version number out of free-form command output and maps it to a single
 * comparable integer. Hades2Util uses it to test version ranges and to format version arrays in
 * its messages.
 */
package com.lanvelix.powsybl.hades2;

import com.powsybl.commons.PowsyblException;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class VersionUtil {

    /**
     * The pattern needs at least one dot, so a lone number is skipped and the first dotted run in
     * the text wins; for example, "release 6.7.1 build" yields {6, 7, 1}.
     */
    private static final Pattern PATTERN = Pattern.compile("((\\d+\\.)+)\\d+");

    private VersionUtil() {
    }

    static int[] findVersion(String stdOut) {
        Matcher matcher = PATTERN.matcher(stdOut);
        if (!matcher.find()) {
            throw new PowsyblException("Bad output format for Hades2 version command: " + stdOut);
        }
        String versionStr = matcher.group();
        return Arrays.stream(versionStr.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Packs the components in base 100 and pads absent ones with 0: with length 4, {6,6,0,4} gives
     * 6060004 and {6,7} gives 6070000. The ordering follows component order while each component
     * stays under 100.
     */
    static int getVersionWeight(int[] versionArray, int length) {
        int version = 0;
        for (int i = 0; i < length; i++) {
            version *= 100;
            if (i < versionArray.length) {
                version += versionArray[i];
            }
        }
        return version;
    }

    static String toString(int[] versionArray) {
        return Arrays.stream(versionArray)
                .mapToObj(Integer::toString)
                .collect(Collectors.joining("."));
    }
}
