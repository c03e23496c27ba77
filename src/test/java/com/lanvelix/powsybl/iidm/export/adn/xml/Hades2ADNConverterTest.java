/*
 * Converts powsybl test networks to an ADN document with Hades2ADNConverter, marshals it through
 * JAXB and reads it back, then checks the reread document and the conversion context. The checks
 * cover numbering, per-unit values, limits, contingency variantes and parameters. The context
 * helper gives each call a fresh mapper and a contingency provider that returns the given
 * contingencies. The XML round trip checks that the values survive marshalling, not only the
 * in-memory objects.
 */
package com.lanvelix.powsybl.iidm.export.adn.xml;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.contingency.BranchContingency;
import com.powsybl.contingency.Contingency;
import com.powsybl.contingency.GeneratorContingency;
import com.powsybl.contingency.LoadContingency;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.iidm.network.test.PhaseShifterTestCaseFactory;
import com.powsybl.loadflow.LoadFlowParameters;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.Noeud;
import com.lanvelix.powsybl.adn.Quadripole;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext.TypeCalcul;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbUtil;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class Hades2ADNConverterTest {

    private static Hades2ADNConversionContext context(TypeCalcul typeCalcul, boolean dc, Contingency... contingencies) {
        return new Hades2ADNConversionContext(new StringToIntMapper<>(ADNSubset.class), typeCalcul, false,
                new LoadFlowParameters().setDc(dc), n -> List.of(contingencies));
    }

    private static DonneesADN convertAndReadBack(Network network, Hades2ADNConversionContext context) {
        StringWriter writer = new StringWriter();
        JaxbUtil.marshallElement(DonneesADN.class, new Hades2ADNConverter(network).convert(context, Reporter.NO_OP), writer);
        return JaxbUtil.unmarchallReader(DonneesADN.class, new StringReader(writer.toString()));
    }

    @Test
    void convertsNetworkAndContingencies() {
        Network network = EurostagTutorialExample1Factory.createWithFixedCurrentLimits();
        Hades2ADNConversionContext context = context(TypeCalcul.AS, false,
                new Contingency("NHV1_NHV2_2", new BranchContingency("NHV1_NHV2_2")), new Contingency("GEN", new GeneratorContingency("GEN")));
        DonneesADN adn = convertAndReadBack(network, context);

        List<Noeud> noeuds = adn.getReseau().getDonneesNoeuds().getNoeud();
        // Nodes are ordered by name and numbered from 1, so VLHV1_0 gets number 2.
        assertEquals(List.of("VLGEN_0", "VLHV1_0", "VLHV2_0", "VLLOAD_0"), noeuds.stream().map(Noeud::getNom).toList());
        Noeud nhv1 = noeuds.get(1);
        assertEquals(2, nhv1.getNum());
        assertEquals(380, nhv1.getVnom());
        assertEquals(1, nhv1.getNumcc());
        // Voltage limits are in percent of vnom: a 400 kV low limit on a 380 kV node gives about
        // 105.263.
        assertEquals(400 * 100 / 380., nhv1.getVmin(), 1e-3);
        // VLGEN_0 has no low limit, so the attribute is absent rather than defaulted.
        assertNull(noeuds.get(0).getVmin());

        List<Quadripole> quadripoles = adn.getReseau().getDonneesQuadripoles().getQuadripole();
        assertEquals(List.of("NHV1_NHV2_1", "NHV1_NHV2_2", "NGEN_NHV1", "NHV2_NLOAD"), quadripoles.stream().map(Quadripole::getNom).toList());
        Quadripole line1 = quadripoles.get(0);
        assertEquals(1, line1.getNum());
        // The line runs from node 2 (VLHV1_0) to node 3 (VLHV2_0).
        assertEquals(2, line1.getNor());
        assertEquals(3, line1.getNex());
        // Reactance is per unit on a 100 MVA base with Zbase = 380² / 100 = 1444 ohm, so 33 ohm
        // gives about 0.02285.
        assertEquals(33 / (380. * 380 / 100), line1.getX(), 1e-6);
        assertEquals(0, line1.getPtrdepha());
        // AC limits in A * vnom / 100
        assertEquals(500 * 380 / 100., line1.getLimOr(), 1e-3);
        assertEquals(1100 * 380 / 100., line1.getLimEx(), 1e-3);
        // The NGEN_NHV1 transformer has no limits in this network.
        assertNull(quadripoles.get(2).getLimOr());

        assertEquals(List.of(1, 2), adn.getReseau().getDonneesGroupes().getGroupe().stream().map(g -> g.getNum()).toList());
        // The first groupe sits on node 1, VLGEN_0.
        assertEquals(1, adn.getReseau().getDonneesGroupes().getGroupe().get(0).getNoeud());
        assertEquals(600, adn.getReseau().getDonneesConsos().getConso().get(0).getP());
        // Converting contingencies alone produces no monitored ouvrages.
        assertTrue(adn.getModele().getEntrees().getEntreesHades().getOuvrageSurv().isEmpty());

        List<DonneesADN.Modele.Entrees.EntreesHades.Variante> variantes = adn.getModele().getEntrees().getEntreesHades().getVariante();
        assertEquals(2, variantes.size());
        assertEquals("NHV1_NHV2_2", variantes.get(0).getNom());
        // A branch contingency lists its quadripole number (2 for NHV1_NHV2_2), and a generator
        // contingency lists its groupe number.
        assertEquals(List.of(2), variantes.get(0).getQuadripole());
        assertEquals(2, variantes.get(1).getNum());
        assertEquals(List.of(1), variantes.get(1).getGroupe());
        // The mapper resolves variante number 1 back to the contingency id.
        assertEquals("NHV1_NHV2_2", context.getMapper().getId(ADNSubset.VARIANTE, 1));
        assertEquals(2, context.getContingencies().size());
        // The context keeps the network's own bus objects, keyed by bus id.
        assertSame(network.getBusView().getBus("VLHV1_0"), context.getBuses().get("VLHV1_0"));
        assertFalse(adn.getModele().getParametres().getParamHades().isDc());
    }

    @Test
    void convertsPhaseShiftersAndDcLimits() {
        Network phaseShifterNetwork = PhaseShifterTestCaseFactory.create();
        // At tap 0 the phase shifter's angle is -20 degrees.
        phaseShifterNetwork.getTwoWindingsTransformer("PS1").getPhaseTapChanger().setTapPosition(0);
        DonneesADN adn = convertAndReadBack(phaseShifterNetwork, context(TypeCalcul.LF, false));
        Quadripole ps1 = adn.getReseau().getDonneesQuadripoles().getQuadripole().get(2);
        assertEquals("PS1", ps1.getNom());
        // ptrdepha 1 marks the quadripole as a phase shifter.
        assertEquals(1, ps1.getPtrdepha());
        assertEquals(-20, ps1.getDephasage(), 1e-3);

        Network network = EurostagTutorialExample1Factory.createWithFixedCurrentLimits();
        adn = convertAndReadBack(network, context(TypeCalcul.LF, true, new Contingency("GEN", new GeneratorContingency("GEN"))));
        assertTrue(adn.getModele().getParametres().getParamHades().isDc());
        // DC limits in MW at the DC voltage (coefficients 1) and cos phi 1; a load flow has no variante
        assertEquals(500 * Math.sqrt(3) * 380 / 1000, adn.getReseau().getDonneesQuadripoles().getQuadripole().get(0).getLimOr(), 1e-3);
        assertTrue(adn.getModele().getEntrees().getEntreesHades().getVariante().isEmpty());
    }

    @Test
    void refusesWhatItCannotConvert() {
        Network network = EurostagTutorialExample1Factory.create();
        Hades2ADNConverter converter = new Hades2ADNConverter(network);
        PowsyblException e = assertThrows(PowsyblException.class, () -> converter.convert(
                context(TypeCalcul.AS, false, new Contingency("C", new LoadContingency("LOAD"))), Reporter.NO_OP));
        assertTrue(e.getMessage().contains("LOAD"), e.getMessage());
        // A sensitivity calculation type is refused by the plain converter even with no
        // contingencies.
        assertThrows(PowsyblException.class, () -> converter.convert(context(TypeCalcul.SENSI_AS, false), Reporter.NO_OP));
    }
}
