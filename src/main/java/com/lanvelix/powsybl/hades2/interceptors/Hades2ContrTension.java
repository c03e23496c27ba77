/*
 * Pairs the mapper with one ADN voltage constraint record. VoltageLimitViolationInterceptor
 * recognises this context by its type and reads the record to add a pre-contingency voltage.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.lanvelix.powsybl.adn.ContrTension;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;

import java.util.Objects;

public class Hades2ContrTension extends Hades2Context {
    private final ContrTension contrTension;

    public Hades2ContrTension(AdnObjectMapper mapper, ContrTension contrTension) {
        super(Objects.requireNonNull(mapper));
        this.contrTension = Objects.requireNonNull(contrTension);
    }

    public ContrTension getContrTension() {
        return contrTension;
    }
}
