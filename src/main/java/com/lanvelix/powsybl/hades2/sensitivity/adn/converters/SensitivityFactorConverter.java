/*
 * Contract shared by every factor converter: write one sensitivity factor into the ADN input data,
 * and later turn the ADN output back into a SensitivityValue. GenericConverter chooses an
 * implementation per factor and forwards each call to it unchanged.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.hades2.sensitivity.adn.OrganizedAdnOutput;

public interface SensitivityFactorConverter {

    boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN donneesADN);

    /**
     * Works like the first convert, but also receives a Hades input variant.
     */
    boolean convert(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, Network network, DonneesADN donneesADN, DonneesADN.Modele.Entrees.EntreesHades.Variante variant);

    /**
     * Receives the factor and contingency indices together with the organised ADN output to build
     * the value from.
     */
    SensitivityValue toValue(SensitivityFactor factor, SensitivityVariableSet sensitivityVariableSet, int factorIndex, int contingencyIndex, Network network, OrganizedAdnOutput organizedAdnOutput);
}
