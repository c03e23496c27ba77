/*
 * Builds the starting context of an ADN export: a new mapper whose ADNSubset counters each start
 * at 1, and the couplers flag read from the platform's default values for the ADN format, false
 * when none is set.
 */
package com.lanvelix.powsybl.iidm.export.adn.xml;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.parameters.Parameter;
import com.powsybl.iidm.parameters.ParameterDefaultValueConfig;
import com.powsybl.iidm.parameters.ParameterType;
import com.lanvelix.powsybl.iidm.export.adn.ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;

/**
 * Creates the context of an ADN export from the platform's default export parameters.
 */
public final class ADNExporter {

    public static final String FORMAT = "ADN";

    public static final String WITH_COUPLERS = "adn.export.xml.with-couplers";

    private static final Parameter WITH_COUPLERS_PARAMETER = new Parameter(WITH_COUPLERS, ParameterType.BOOLEAN,
            "Export the bus-breaker view buses, couplers included", Boolean.FALSE);

    private ADNExporter() {
    }

    public static ADNConversionContext createContext(ParameterDefaultValueConfig defaultValueConfig) {
        // Looked up under the ADN format, falling back to the parameter's own default.
        boolean withCouplers = defaultValueConfig.getBooleanValue(FORMAT, WITH_COUPLERS_PARAMETER);
        // Each call makes a new mapper, so two contexts never share numbering.
        return new ADNConversionContext(new StringToIntMapper<>(ADNSubset.class), withCouplers);
    }
}
