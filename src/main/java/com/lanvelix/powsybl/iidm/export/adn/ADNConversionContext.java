package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.StringToIntMapper;

import java.util.Objects;

/**
 * The numbering of an ADN export, and whether its nodes are bus-breaker view buses (with
 * couplers) or bus view buses.
 */
public class ADNConversionContext {

    private final StringToIntMapper<ADNSubset> mapper;

    private boolean withCouplers;

    public ADNConversionContext(StringToIntMapper<ADNSubset> mapper, boolean withCouplers) {
        this.mapper = Objects.requireNonNull(mapper);
        this.withCouplers = withCouplers;
    }

    public StringToIntMapper<ADNSubset> getMapper() {
        return mapper;
    }

    public boolean isWithCouplers() {
        return withCouplers;
    }

    public ADNConversionContext withCouplers(boolean withCouplers) {
        this.withCouplers = withCouplers;
        return this;
    }
}
