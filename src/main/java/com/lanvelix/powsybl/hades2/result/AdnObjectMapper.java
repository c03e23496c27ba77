/*
 * Maps integer indices from the ADN output back to network objects, and supplies the DC load-flow
 * settings used to turn DC active power into current. Each lookup first gets a string id from the
 * conversion context's mapper for one ADN subset. Branches are then resolved through the network,
 * while buses and contingencies come from maps held by the context.
 */
package com.lanvelix.powsybl.hades2.result;

import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Network;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;

import java.util.Objects;

public class AdnObjectMapper {

    private final Network network;

    private final Hades2ADNConversionContext adnContext;

    public Network getNetwork() {
        return network;
    }

    public AdnObjectMapper(Network network, Hades2ADNConversionContext adnContext) {
        this.network = Objects.requireNonNull(network);
        this.adnContext = Objects.requireNonNull(adnContext);
    }

    public Branch getBranch(int adnIndex) {
        String branchId = adnContext.getMapper().getId(ADNSubset.QUADRIPOLE, adnIndex);
        return network.getBranch(branchId);
    }

    public Bus getBus(int adnIndex) {
        String busId = adnContext.getMapper().getId(ADNSubset.NOEUD, adnIndex);
        return adnContext.getBuses().get(busId);
    }

    public Contingency getContingency(int adnIndex) {
        String contingencyId = adnContext.getMapper().getId(ADNSubset.VARIANTE, adnIndex);
        return adnContext.getContingencies().get(contingencyId);
    }

    public float getDcCosPhi() {
        return adnContext.getAdnLoadFlowParameters().getDcCosphi();
    }

    /**
     * Only the V_NORMALISE_NDC init mode is accepted; any other mode, null included, throws.
     * Voltages above 500 and at or below 200 are returned unchanged. Values in (300, 500] are
     * scaled by the 400 coefficient, and values in (200, 300] by the 225 coefficient. For example,
     * nominalV 400 gives coeff400 * 400, and nominalV 225 gives coeff225 * 225.
     */
    public double getDcVoltage(double nominalV) {
        String voltageInitMode = adnContext.getAdnLoadFlowParameters().getDcVoltageInitMode();
        if (!"V_NORMALISE_NDC".equals(voltageInitMode)) {
            throw new UnsupportedOperationException(voltageInitMode
                    + " initialization is not supported,please use V_NORMALISE_NDC initialization.");
        }

        if (nominalV > 500) {
            return nominalV;
        } else if (nominalV > 300) {
            return adnContext.getAdnLoadFlowParameters().getDcVoltageCoeff400() * nominalV;
        } else if (nominalV > 200) {
            return adnContext.getAdnLoadFlowParameters().getDcVoltageCoeff225() * nominalV;
        } else {
            return nominalV;
        }
    }
}
