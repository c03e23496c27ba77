/*
 * Carries the ADN fault record (Defaut) from the Hades2 output alongside the mapper and its
 * network, for code that handles contingency results. Both constructor arguments are rejected when
 * null.
 */
package com.lanvelix.powsybl.hades2.interceptors;

import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;

import java.util.Objects;

public class Hades2ContingencyContext extends Hades2Context {

    private final DonneesADN.Modele.Sorties.SortieHades.Defaut defaut;

    public Hades2ContingencyContext(AdnObjectMapper mapper, DonneesADN.Modele.Sorties.SortieHades.Defaut defaut) {
        super(Objects.requireNonNull(mapper));
        this.defaut = Objects.requireNonNull(defaut);
    }

    public DonneesADN.Modele.Sorties.SortieHades.Defaut getDefaut() {
        return defaut;
    }
}
