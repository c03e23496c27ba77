/*
 * Pairs the mapper with one ADN flow constraint record. CurrentLimitViolationInterceptor
 * recognises this context by its type and derives active power and current extensions from the
 * record.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.lanvelix.powsybl.adn.ContrTransit;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;

import java.util.Objects;

public class Hades2ContrTransit extends Hades2Context {

    private final ContrTransit contrTransit;

    public Hades2ContrTransit(AdnObjectMapper mapper, ContrTransit contrTransit) {
        super(Objects.requireNonNull(mapper));
        this.contrTransit = Objects.requireNonNull(contrTransit);
    }

    public ContrTransit getContrTransit() {
        return contrTransit;
    }
}
