package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.IntCounter;

/**
 * The kinds of ADN objects numbered by the StringToIntMapper. Mapper numbers are 1-based, so a
 * number is also the object's position in its ADN list plus one.
 */
public enum ADNSubset implements IntCounter {
    NOEUD,
    QUADRIPOLE,
    GROUPE,
    CONSO,
    VSC,
    COUPLAGE,
    VARIANTE;

    @Override
    public int getInitialValue() {
        return 1;
    }
}
