/*
 * Turns the network's working variant into the ADN input of one Hades2 run. Objects are numbered
 * in the context's mapper in a fixed order: nodes first, since every later object refers to node
 * numbers, then couplers, quadripoles, groupes, consos and vscs, and last the variantes, which
 * refer to quadripole and groupe numbers. An object with a side that has no bus in the chosen view
 * is left out and gets no number. The context also records each exported bus and contingency by
 * id, and a debug report gives the size of each list.
 */
package com.lanvelix.powsybl.iidm.export.adn.xml;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.contingency.Contingency;
import com.powsybl.contingency.ContingencyElement;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.CurrentLimits;
import com.powsybl.iidm.network.DanglingLine;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Line;
import com.powsybl.iidm.network.Load;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.PhaseTapChangerStep;
import com.powsybl.iidm.network.Switch;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.iidm.network.VoltageLevel;
import com.lanvelix.powsybl.adn.Conso;
import com.lanvelix.powsybl.adn.Couplage;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.Groupe;
import com.lanvelix.powsybl.adn.Noeud;
import com.lanvelix.powsybl.adn.ParamHades;
import com.lanvelix.powsybl.adn.Quadripole;
import com.lanvelix.powsybl.adn.Reseau;
import com.lanvelix.powsybl.adn.Vsc;
import com.lanvelix.powsybl.hades2.result.AdnObjectMapper;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;

import java.util.Arrays;
import java.util.Objects;

/**
 * Converts the working variant of a network into an ADN input: nodes (with couplers, also the
 * closed switches between them), quadripoles (lines, tie lines, two-winding transformers),
 * groupes, consos (loads, dangling lines) and vscs (HVDC lines) that are connected, each numbered
 * by the context's mapper from 1 in list order; and, for a security or sensitivity analysis, one
 * variante per contingency.
 */
public class Hades2ADNConverter {

    /**
     * Base power of the per unit values, in MVA.
     */
    private static final double SB = 100;

    protected final Network network;

    public Hades2ADNConverter(Network network) {
        this.network = Objects.requireNonNull(network);
    }

    /**
     * Subclasses widen this list to accept other computation types; the check compares against the
     * enum constant's name.
     */
    protected boolean isComputationTypeAvailable(String computationType) {
        return Arrays.asList("LF", "AS").contains(computationType);
    }

    public DonneesADN convert(Hades2ADNConversionContext context, Reporter reporter) {
        String typeCalcul = context.getTypeCalcul().name();
        // The type is checked before anything is numbered, so a rejected call leaves the mapper
        // untouched.
        if (!isComputationTypeAvailable(typeCalcul)) {
            throw new PowsyblException("Computation type " + typeCalcul + " is not available for " + getClass().getSimpleName());
        }
        Reseau reseau = new Reseau();
        // All five lists are created even when they stay empty, so the size calls in the report
        // never meet a missing list.
        reseau.setDonneesNoeuds(new Reseau.DonneesNoeuds());
        reseau.setDonneesQuadripoles(new Reseau.DonneesQuadripoles());
        reseau.setDonneesGroupes(new Reseau.DonneesGroupes());
        reseau.setDonneesConsos(new Reseau.DonneesConsos());
        reseau.setDonneesVscs(new Reseau.DonneesVscs());
        // Nodes are numbered first because couplers, quadripoles and injections look up their
        // buses' node numbers, which must already be mapped.
        convertNodes(context, reseau);
        if (context.isWithCouplers()) {
            // The couplers list exists only in this mode; without couplers it stays unset.
            reseau.setDonneesCouplages(new Reseau.DonneesCouplages());
            convertCouplers(context, reseau);
        }
        convertQuadripoles(context, reseau);
        convertInjections(context, reseau);

        ParamHades paramHades = new ParamHades();
        // The solver's DC flag follows the load flow parameters, and the same flag switches branch
        // limits to MW in getLimit.
        paramHades.setDc(context.getLoadFlowParameters().isDc());
        DonneesADN.Modele modele = new DonneesADN.Modele();
        modele.setParametres(new DonneesADN.Modele.Parametres());
        modele.getParametres().setParamHades(paramHades);
        modele.setEntrees(new DonneesADN.Modele.Entrees());
        modele.getEntrees().setEntreesHades(new DonneesADN.Modele.Entrees.EntreesHades());
        // Variantes come after quadripoles and groupes are numbered, since they refer to those
        // numbers; a load flow, or a context without a provider, gets none.
        if (context.getTypeCalcul() != Hades2ADNConversionContext.TypeCalcul.LF && context.getContingenciesProvider() != null) {
            convertContingencies(context, modele.getEntrees().getEntreesHades());
        }

        DonneesADN donneesADN = new DonneesADN();
        donneesADN.setReseau(reseau);
        donneesADN.setModele(modele);
        reporter.report(Report.builder()
                .withKey("adnConversion")
                .withDefaultMessage("ADN ${typeCalcul}: ${noeuds} noeuds, ${quadripoles} quadripoles, ${groupes} groupes, ${consos} consos, ${vscs} vscs, ${variantes} variantes")
                .withValue("typeCalcul", typeCalcul)
                .withValue("noeuds", reseau.getDonneesNoeuds().getNoeud().size())
                .withValue("quadripoles", reseau.getDonneesQuadripoles().getQuadripole().size())
                .withValue("groupes", reseau.getDonneesGroupes().getGroupe().size())
                .withValue("consos", reseau.getDonneesConsos().getConso().size())
                .withValue("vscs", reseau.getDonneesVscs().getVsc().size())
                .withValue("variantes", modele.getEntrees().getEntreesHades().getVariante().size())
                .withSeverity(TypedValue.DEBUG_SEVERITY)
                .build());
        return donneesADN;
    }

    private static Bus getBus(Terminal terminal, Hades2ADNConversionContext context) {
        // Must use the same view as convertNodes, or getNodeNum would look up an id that was never
        // mapped; a null bus means the terminal has no bus in that view.
        return context.isWithCouplers() ? terminal.getBusBreakerView().getBus() : terminal.getBusView().getBus();
    }

    private static int getNodeNum(Bus bus, Hades2ADNConversionContext context) {
        // Reads an existing number, so convertNodes must already have mapped the bus.
        return context.getMapper().getInt(ADNSubset.NOEUD, bus.getId());
    }

    private void convertNodes(Hades2ADNConversionContext context, Reseau reseau) {
        Iterable<Bus> buses = context.isWithCouplers() ? network.getBusBreakerView().getBuses() : network.getBusView().getBuses();
        for (Bus bus : buses) {
            VoltageLevel voltageLevel = bus.getVoltageLevel();
            double vnom = voltageLevel.getNominalV();
            Noeud noeud = new Noeud();
            // newInt gives the next NOEUD number, so nodes get 1, 2, 3 in the order the view
            // yields its buses.
            noeud.setNum(context.getMapper().newInt(ADNSubset.NOEUD, bus.getId()));
            noeud.setNom(bus.getId());
            noeud.setVnom((float) vnom);
            // Component numbers start at 0 and 1 is added, so component 0 is written as 1.
            noeud.setNumcc(bus.getSynchronousComponent().getNum() + 1);
            if (!Double.isNaN(voltageLevel.getLowVoltageLimit())) {
                // Limits are stored as a percentage of nominal voltage: a 380 kV low limit at 400
                // kV nominal is stored as 95. A NaN limit leaves the field unset.
                noeud.setVmin((float) (voltageLevel.getLowVoltageLimit() * 100 / vnom));
            }
            if (!Double.isNaN(voltageLevel.getHighVoltageLimit())) {
                noeud.setVmax((float) (voltageLevel.getHighVoltageLimit() * 100 / vnom));
            }
            reseau.getDonneesNoeuds().getNoeud().add(noeud);
            // Kept so that later steps can get the bus object back by id.
            context.getBuses().put(bus.getId(), bus);
        }
    }

    /**
     * Each closed switch of the bus-breaker view joins two exported buses: it becomes a couplage.
     */
    private void convertCouplers(Hades2ADNConversionContext context, Reseau reseau) {
        for (Switch aSwitch : network.getBusBreakerView().getSwitches()) {
            // An open switch gives no couplage and takes no number.
            if (!aSwitch.isOpen()) {
                VoltageLevel.BusBreakerView view = aSwitch.getVoltageLevel().getBusBreakerView();
                Couplage couplage = new Couplage();
                couplage.setNum(context.getMapper().newInt(ADNSubset.COUPLAGE, aSwitch.getId()));
                couplage.setNom(aSwitch.getId());
                // Both ends are bus-breaker view buses, and in this mode convertNodes numbered all
                // of them.
                couplage.setNor(getNodeNum(view.getBus1(aSwitch.getId()), context));
                couplage.setNex(getNodeNum(view.getBus2(aSwitch.getId()), context));
                reseau.getDonneesCouplages().getCouplage().add(couplage);
            }
        }
    }

    private void convertQuadripoles(Hades2ADNConversionContext context, Reseau reseau) {
        // Lines are numbered before transformers, so quadripole numbers follow that order; a line
        // has no phase shift.
        for (Line line : network.getLines()) {
            addQuadripole(line, line.getR(), line.getX(), null, context, reseau);
        }
        int pstCount = 0;
        for (TwoWindingsTransformer transformer : network.getTwoWindingsTransformers()) {
            // Without a phase tap changer the step is null, and the transformer is handled like a
            // line.
            PhaseTapChangerStep step = transformer.getPhaseTapChanger() != null ? transformer.getPhaseTapChanger().getCurrentStep() : null;
            // The step's r and x are percent corrections of the transformer's values: R = 2 ohm
            // with a step r of 10 gives 2.2 ohm.
            double r = transformer.getR() * (1 + (step != null ? step.getR() / 100 : 0));
            double x = transformer.getX() * (1 + (step != null ? step.getX() / 100 : 0));
            Quadripole quadripole = addQuadripole(transformer, r, x, step, context, reseau);
            if (quadripole != null && step != null) {
                // Only exported phase shifters are counted, so they get 1, 2, 3 in order, with no
                // gaps left by disconnected ones.
                quadripole.setPtrdepha(++pstCount);
            }
        }
    }

    private Quadripole addQuadripole(Branch<?> branch, double r, double x, PhaseTapChangerStep step,
                                     Hades2ADNConversionContext context, Reseau reseau) {
        Bus bus1 = getBus(branch.getTerminal1(), context);
        Bus bus2 = getBus(branch.getTerminal2(), context);
        // A branch not connected on both sides is skipped, so it gets no number and no variante
        // can trip it.
        if (bus1 == null || bus2 == null) {
            return null;
        }
        // impedances are given on the side 2 voltage; per unit on 100 MVA
        double vnom2 = branch.getTerminal2().getVoltageLevel().getNominalV();
        // Base impedance in ohm from the side 2 nominal voltage: at 400 kV, zb = 400 * 400 / 100 =
        // 1600, so R = 8 ohm becomes 0.005 per unit.
        double zb = vnom2 * vnom2 / SB;
        Quadripole quadripole = new Quadripole();
        quadripole.setNum(context.getMapper().newInt(ADNSubset.QUADRIPOLE, branch.getId()));
        quadripole.setNom(branch.getId());
        quadripole.setNor(getNodeNum(bus1, context));
        quadripole.setNex(getNodeNum(bus2, context));
        quadripole.setR((float) (r / zb));
        quadripole.setX((float) (x / zb));
        // The phase shift is the current step's alpha; it is zero for lines and for transformers
        // without a phase tap changer.
        quadripole.setDephasage(step != null ? (float) step.getAlpha() : 0);
        // Each side gets its own limit, converted with that side's voltage level.
        quadripole.setLimOr(getLimit(branch.getCurrentLimits1(), branch.getTerminal1(), context));
        quadripole.setLimEx(getLimit(branch.getCurrentLimits2(), branch.getTerminal2(), context));
        reseau.getDonneesQuadripoles().getQuadripole().add(quadripole);
        return quadripole;
    }

    /**
     * The permanent limit: in AC in the ADN current unit (A * vnom / 100), in DC in MW at the DC
     * voltage and power factor of the ADN load flow parameters.
     */
    private Float getLimit(CurrentLimits limits, Terminal terminal, Hades2ADNConversionContext context) {
        // Missing limits, or a NaN permanent limit, give a null field.
        if (limits == null || Double.isNaN(limits.getPermanentLimit())) {
            return null;
        }
        double vnom = terminal.getVoltageLevel().getNominalV();
        if (context.getLoadFlowParameters().isDc()) {
            // In DC the voltage used for the conversion comes from AdnObjectMapper for this
            // nominal voltage.
            double dcVoltage = new AdnObjectMapper(network, context).getDcVoltage(vnom);
            // The current in A becomes MW as sqrt(3) * U * I * cosPhi / 1000: with 1000 A, a DC
            // voltage of 400 kV and cosPhi 1, that is about 692.8 MW.
            // ADNHelper.currentFromAdnActivePower does the reverse.
            return (float) (limits.getPermanentLimit() * Math.sqrt(3) * dcVoltage * context.getAdnLoadFlowParameters().getDcCosphi() / 1000);
        }
        // In AC the unit is A * vnom / 100, so 1000 A at 400 kV is written as 4000.
        return (float) (limits.getPermanentLimit() * vnom / 100);
    }

    private void convertInjections(Hades2ADNConversionContext context, Reseau reseau) {
        StringToIntMapper<ADNSubset> mapper = context.getMapper();
        for (Generator generator : network.getGenerators()) {
            Bus bus = getBus(generator.getTerminal(), context);
            if (bus != null) {
                Groupe groupe = new Groupe();
                // Each subset has its own counter, so groupe, conso and vsc numbers each start at
                // 1.
                groupe.setNum(mapper.newInt(ADNSubset.GROUPE, generator.getId()));
                groupe.setNom(generator.getId());
                groupe.setNoeud(getNodeNum(bus, context));
                // The generator's target active power is written as its imposed production,
                // bounded by its min and max P.
                groupe.setPimp((float) generator.getTargetP());
                groupe.setPmin((float) generator.getMinP());
                groupe.setPmax((float) generator.getMaxP());
                reseau.getDonneesGroupes().getGroupe().add(groupe);
            }
        }
        for (Load load : network.getLoads()) {
            // Loads and dangling lines share the CONSO numbering, loads first; a dangling line is
            // exported as a load with its p0 and q0.
            addConso(load.getId(), getBus(load.getTerminal(), context), load.getP0(), load.getQ0(), context, reseau);
        }
        for (DanglingLine danglingLine : network.getDanglingLines()) {
            addConso(danglingLine.getId(), getBus(danglingLine.getTerminal(), context), danglingLine.getP0(), danglingLine.getQ0(), context, reseau);
        }
        for (HvdcLine hvdcLine : network.getHvdcLines()) {
            Bus bus1 = getBus(hvdcLine.getConverterStation1().getTerminal(), context);
            Bus bus2 = getBus(hvdcLine.getConverterStation2().getTerminal(), context);
            // A vsc is exported only when both converter stations have a bus.
            if (bus1 != null && bus2 != null) {
                Vsc vsc = new Vsc();
                vsc.setNum(mapper.newInt(ADNSubset.VSC, hvdcLine.getId()));
                vsc.setNom(hvdcLine.getId());
                vsc.setNor(getNodeNum(bus1, context));
                vsc.setNex(getNodeNum(bus2, context));
                // The setpoint is signed from side 1 to side 2: 500 MW with side 1 as inverter is
                // written as -500.
                double sign = hvdcLine.getConvertersMode() == HvdcLine.ConvertersMode.SIDE_1_RECTIFIER_SIDE_2_INVERTER ? 1 : -1;
                vsc.setConsigne((float) (sign * hvdcLine.getActivePowerSetpoint()));
                reseau.getDonneesVscs().getVsc().add(vsc);
            }
        }
    }

    private static void addConso(String id, Bus bus, double p, double q, Hades2ADNConversionContext context, Reseau reseau) {
        // A null bus means the injection is not connected; it is skipped and gets no number.
        if (bus != null) {
            Conso conso = new Conso();
            conso.setNum(context.getMapper().newInt(ADNSubset.CONSO, id));
            conso.setNom(id);
            conso.setNoeud(getNodeNum(bus, context));
            conso.setP((float) p);
            conso.setQ((float) q);
            reseau.getDonneesConsos().getConso().add(conso);
        }
    }

    /**
     * One variante per contingency, tripping its branches (quadripoles) and generators (groupes).
     * An element that is not in the ADN, being disconnected, has nothing to trip.
     */
    private void convertContingencies(Hades2ADNConversionContext context, DonneesADN.Modele.Entrees.EntreesHades entreesHades) {
        StringToIntMapper<ADNSubset> mapper = context.getMapper();
        // Variantes are numbered from 1 in the order the provider returns the contingencies.
        for (Contingency contingency : context.getContingenciesProvider().getContingencies(network)) {
            DonneesADN.Modele.Entrees.EntreesHades.Variante variante = new DonneesADN.Modele.Entrees.EntreesHades.Variante();
            variante.setNum(mapper.newInt(ADNSubset.VARIANTE, contingency.getId()));
            variante.setNom(contingency.getId());
            for (ContingencyElement element : contingency.getElements()) {
                switch (element.getType()) {
                    case BRANCH, LINE, TWO_WINDINGS_TRANSFORMER -> {
                        // isMapped is checked first because a branch left out of the ADN has no
                        // number; it is then simply not added to the variante.
                        if (mapper.isMapped(ADNSubset.QUADRIPOLE, element.getId())) {
                            variante.getQuadripole().add(mapper.getInt(ADNSubset.QUADRIPOLE, element.getId()));
                        }
                    }
                    case GENERATOR -> {
                        if (mapper.isMapped(ADNSubset.GROUPE, element.getId())) {
                            variante.getGroupe().add(mapper.getInt(ADNSubset.GROUPE, element.getId()));
                        }
                    }
                    // Any other element type aborts the whole conversion with an exception, and no
                    // ADN is returned.
                    default -> throw new PowsyblException("Contingency '" + contingency.getId() + "': element type "
                            + element.getType() + " of '" + element.getId() + "' is not supported");
                }
            }
            // A contingency whose elements are all unmapped still yields a variante, one with
            // nothing to trip.
            entreesHades.getVariante().add(variante);
            // Recorded by id so that results numbered by variante can be matched back to their
            // contingency.
            context.getContingencies().put(contingency.getId(), contingency);
        }
    }
}
