package com.lanvelix.powsybl.commons;

import com.powsybl.tools.AbstractVersion;

/**
 * Name and version of this project, as the providers report them.
 */
public class PowsyblRteCoreVersion extends AbstractVersion {

    public PowsyblRteCoreVersion() {
        super("powsybl-hades2", "1.0.0-SNAPSHOT", "", "", 0);
    }
}
