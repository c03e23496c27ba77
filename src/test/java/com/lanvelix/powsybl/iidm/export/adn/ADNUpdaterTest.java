/*
 * Checks that ADNUpdater copies solver results from a JAXB reseau back into a powsybl network. The
 * network is converted to ADN in load-flow mode, results are written on the reseau as the solver
 * would write them, and the update is applied with and without strict mode. Converter and updater
 * share one mapper, so ADN numbers resolve back to network ids.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Line;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.loadflow.LoadFlowParameters;
import com.lanvelix.powsybl.adn.Reseau;
import com.lanvelix.powsybl.iidm.export.adn.xml.Hades2ADNConverter;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbAdnNetwork;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ADNUpdaterTest {

    @Test
    void writesResultsBack() {
        Network network = EurostagTutorialExample1Factory.create();
        StringToIntMapper<ADNSubset> mapper = new StringToIntMapper<>(ADNSubset.class);
        Hades2ADNConversionContext context = new Hades2ADNConversionContext(mapper, Hades2ADNConversionContext.TypeCalcul.LF,
                false, new LoadFlowParameters(), null);
        Reseau reseau = new Hades2ADNConverter(network).convert(context, Reporter.NO_OP).getReseau();
        // results as the solver writes them: VLHV1_0 at 105 %, -2 degrees; NHV1_NHV2_1 300 MW; GEN 605 MW
        reseau.getDonneesNoeuds().getNoeud().get(1).setV(105f);
        reseau.getDonneesNoeuds().getNoeud().get(1).setPh(-2f);
        reseau.getDonneesQuadripoles().getQuadripole().get(0).setPor(300f);
        reseau.getDonneesQuadripoles().getQuadripole().get(0).setQor(10f);
        reseau.getDonneesQuadripoles().getQuadripole().get(0).setPex(-299f);
        reseau.getDonneesQuadripoles().getQuadripole().get(0).setQex(-12f);
        reseau.getDonneesGroupes().getGroupe().get(0).setP(605f);
        reseau.getDonneesGroupes().getGroupe().get(0).setQ(20f);

        new ADNUpdater(network, mapper).update(new JaxbAdnNetwork(reseau), true);
        // v is in percent of the nominal voltage, and 105 % of 380 kV gives 399 kV.
        assertEquals(399, network.getBusView().getBus("VLHV1_0").getV(), 1e-3);
        assertEquals(-2, network.getBusView().getBus("VLHV1_0").getAngle(), 1e-6);
        Line line = network.getLine("NHV1_NHV2_1");
        assertEquals(300, line.getTerminal1().getP(), 1e-6);
        assertEquals(-12, line.getTerminal2().getQ(), 1e-6);
        // ADN gives produced power, while the powsybl terminal uses the load sign convention, so
        // 605 becomes -605.
        assertEquals(-605, network.getGenerator("GEN").getTerminal().getP(), 1e-6);
        // No conso result was set, yet the load terminal reads 600 MW.
        assertEquals(600, network.getLoad("LOAD").getTerminal().getP(), 1e-6);
        // a bus without result keeps its value
        assertTrue(Double.isNaN(network.getBusView().getBus("VLHV2_0").getV()));

        // an object gone from the network: skipped by the load flow's call, refused in strict mode
        network.getLoad("LOAD").remove();
        ADNUpdater updater = new ADNUpdater(network, mapper);
        // One wrapper is used by both calls below, so only the strict flag differs between them.
        JaxbAdnNetwork adnNetwork = new JaxbAdnNetwork(reseau);
        updater.update(adnNetwork, false);
        PowsyblException e = assertThrows(PowsyblException.class, () -> updater.update(adnNetwork, true));
        assertTrue(e.getMessage().contains("LOAD"));
    }
}
