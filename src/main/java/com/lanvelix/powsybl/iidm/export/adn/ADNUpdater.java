package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.DanglingLine;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Load;
import com.powsybl.iidm.network.Network;
import com.lanvelix.powsybl.adn.Conso;
import com.lanvelix.powsybl.adn.Groupe;
import com.lanvelix.powsybl.adn.Noeud;
import com.lanvelix.powsybl.adn.Quadripole;
import com.lanvelix.powsybl.adn.Vsc;
import com.lanvelix.powsybl.iidm.export.adn.xml.jaxb.JaxbAdnNetwork;

import java.util.Objects;

/**
 * Writes the solver's results back into the network: bus voltages and angles, branch flows on
 * both sides, generator, load, dangling line and HVDC converter station powers. Objects are found
 * through the mapper's ids; an object without a result (an island that failed) is left as it is.
 */
public class ADNUpdater {

    private final Network network;

    private final StringToIntMapper<ADNSubset> mapper;

    public ADNUpdater(Network network, StringToIntMapper<ADNSubset> mapper) {
        this.network = Objects.requireNonNull(network);
        this.mapper = Objects.requireNonNull(mapper);
    }

    /**
     * @param strict when true, a result whose network object is gone throws; otherwise it is skipped.
     */
    public void update(JaxbAdnNetwork adnNetwork, boolean strict) {
        for (Noeud noeud : adnNetwork.getNoeuds()) {
            if (noeud.getV() != null) {
                String id = mapper.getId(ADNSubset.NOEUD, noeud.getNum());
                // A node names a bus view bus, or a bus-breaker view bus when exported with couplers
                Bus bus = network.getBusView().getBus(id);
                if (bus == null) {
                    bus = network.getBusBreakerView().getBus(id);
                }
                if (isPresent(bus, id, strict)) {
                    bus.setV(ADNHelper.voltageFromAdn(noeud.getV(), bus.getVoltageLevel().getNominalV()));
                    bus.setAngle(noeud.getPh());
                }
            }
        }
        for (Quadripole quadripole : adnNetwork.getQuadripoles()) {
            String id = mapper.getId(ADNSubset.QUADRIPOLE, quadripole.getNum());
            Branch<?> branch = network.getBranch(id);
            if (quadripole.getPor() != null && isPresent(branch, id, strict)) {
                branch.getTerminal1().setP(quadripole.getPor()).setQ(quadripole.getQor());
                branch.getTerminal2().setP(quadripole.getPex()).setQ(quadripole.getQex());
            }
        }
        for (Groupe groupe : adnNetwork.getGroupes()) {
            String id = mapper.getId(ADNSubset.GROUPE, groupe.getNum());
            Generator generator = network.getGenerator(id);
            if (groupe.getP() != null && isPresent(generator, id, strict)) {
                // generators use the load sign convention on their terminal
                generator.getTerminal().setP(-groupe.getP()).setQ(-groupe.getQ());
            }
        }
        for (Conso conso : adnNetwork.getConsos()) {
            String id = mapper.getId(ADNSubset.CONSO, conso.getNum());
            Load load = network.getLoad(id);
            DanglingLine danglingLine = network.getDanglingLine(id);
            if (load != null) {
                load.getTerminal().setP(conso.getP()).setQ(conso.getQ());
            } else if (isPresent(danglingLine, id, strict)) {
                danglingLine.getTerminal().setP(conso.getP()).setQ(conso.getQ());
            }
        }
        for (Vsc vsc : adnNetwork.getVscs()) {
            String id = mapper.getId(ADNSubset.VSC, vsc.getNum());
            HvdcLine hvdcLine = network.getHvdcLine(id);
            if (isPresent(hvdcLine, id, strict)) {
                // the setpoint flows from station 1 (nor) to station 2 (nex)
                hvdcLine.getConverterStation1().getTerminal().setP(vsc.getConsigne()).setQ(0);
                hvdcLine.getConverterStation2().getTerminal().setP(-vsc.getConsigne()).setQ(0);
            }
        }
    }

    private static boolean isPresent(Object networkObject, String id, boolean strict) {
        if (networkObject == null && strict) {
            throw new PowsyblException("'" + id + "' not found in the network");
        }
        return networkObject != null;
    }
}
