/*
 * Base result context that gives interceptors the ADN object mapper together with the network that
 * mapper holds.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.powsybl.security.interceptors.DefaultSecurityAnalysisResultContext;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;

import java.util.Objects;

public class Hades2Context extends DefaultSecurityAnalysisResultContext {
    protected final AdnObjectMapper mapper;

    Hades2Context(AdnObjectMapper mapper) {
        // Requires a non-null network and takes it from the mapper, so the context and the mapper
        // share one network.
        super(Objects.requireNonNull(mapper.getNetwork()));
        this.mapper = mapper;
    }

    public AdnObjectMapper getMapper() {
        return mapper;
    }
}
