/*
 * Pairs the mapper with one ContrTransitDC constraint record, exposed through getContrTransitDC.
 * Both the mapper and the record must be non-null at construction.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.lanvelix.powsybl.adn.ContrTransitDC;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;

import java.util.Objects;

public class Hades2ContrTransitDC extends Hades2Context {

    private final ContrTransitDC contrTransit;

    public Hades2ContrTransitDC(AdnObjectMapper mapper, ContrTransitDC contrTransit) {
        super(Objects.requireNonNull(mapper));
        this.contrTransit = Objects.requireNonNull(contrTransit);
    }

    public ContrTransitDC getContrTransitDC() {
        return contrTransit;
    }
}
