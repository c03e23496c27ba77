/*
 * Wraps a required Reseau and exposes its node, quadripole, groupe, conso and VSC lists. Each
 * getter first fetches the matching Donnees container from the Reseau and then takes its list from
 * it, so a container that comes back null makes that getter throw NullPointerException.
 */
package com.lanvelix.powsybl.iidm.export.adn.xml.jaxb;

import com.lanvelix.powsybl.adn.Conso;
import com.lanvelix.powsybl.adn.Groupe;
import com.lanvelix.powsybl.adn.Noeud;
import com.lanvelix.powsybl.adn.Quadripole;
import com.lanvelix.powsybl.adn.Reseau;
import com.lanvelix.powsybl.adn.Vsc;

import java.util.List;
import java.util.Objects;

/**
 * The network part of an ADN file, as the updater reads it.
 */
public class JaxbAdnNetwork {

    private final Reseau reseau;

    public JaxbAdnNetwork(Reseau reseau) {
        // A null Reseau is rejected here with NullPointerException, so the getters only have to
        // cope with null containers.
        this.reseau = Objects.requireNonNull(reseau);
    }

    public List<Noeud> getNoeuds() {
        return reseau.getDonneesNoeuds().getNoeud();
    }

    public List<Quadripole> getQuadripoles() {
        return reseau.getDonneesQuadripoles().getQuadripole();
    }

    public List<Groupe> getGroupes() {
        return reseau.getDonneesGroupes().getGroupe();
    }

    public List<Conso> getConsos() {
        return reseau.getDonneesConsos().getConso();
    }

    public List<Vsc> getVscs() {
        return reseau.getDonneesVscs().getVsc();
    }
}
