package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;

import java.util.Objects;

/**
 * Base for the converters; holds the non-null conversion context shared by subclasses.
 */
abstract class AbstractSensitivityFactorConverter implements SensitivityFactorConverter {

    protected final ADNSensitivityConversionContext context;

    AbstractSensitivityFactorConverter(ADNSensitivityConversionContext context) {
        this.context = Objects.requireNonNull(context);
    }

    /**
     * Adds the (num, type) pair once to the base-case monitored list and once to every variant's
     * list, whatever was monitored before.
     */
    void setAdnMonitoredBranch(int lineNum, int lineType, DonneesADN data) {
        // surveillance de l'ouvrage sur le cas de base
        setAdnMonitoredBranch(lineNum, lineType, data, null);
        // surveillance de l'ouvrage sur toutes les variantes
        for (DonneesADN.Modele.Entrees.EntreesHades.Variante variante : data.getModele().getEntrees().getEntreesHades().getVariante()) {
            setAdnMonitoredBranch(lineNum, lineType, data, variante);
        }
    }

    /**
     * Monitors on the base case when variant is null, otherwise on that variant only. In both
     * cases an existing (num, type) pair is not added twice, and the base case and the variants
     * are not updated from each other.
     */
    void setAdnMonitoredBranch(int lineNum, int lineType, DonneesADN data, DonneesADN.Modele.Entrees.EntreesHades.Variante variant) {
        if (Objects.isNull(variant)) {
            // surveillance de l'ouvrage sur le cas de base
            for (DonneesADN.Modele.Entrees.EntreesHades.OuvrageSurv ouvrageSurv : data.getModele().getEntrees().getEntreesHades().getOuvrageSurv()) {
                if (ouvrageSurv.getNum() == lineNum && ouvrageSurv.getType() == lineType) {
                    return;
                }
            }
            DonneesADN.Modele.Entrees.EntreesHades.OuvrageSurv newOuvrageSurv = new DonneesADN.Modele.Entrees.EntreesHades.OuvrageSurv();
            newOuvrageSurv.setNum(lineNum);
            newOuvrageSurv.setType(lineType);
            data.getModele().getEntrees().getEntreesHades().getOuvrageSurv().add(newOuvrageSurv);
        } else {
            // surveillance de l'ouvrage sur la variante
            for (DonneesADN.Modele.Entrees.EntreesHades.Variante.OuvrageSurv ouvrageSurv : variant.getOuvrageSurv()) {
                if (ouvrageSurv.getNum() == lineNum && ouvrageSurv.getType() == lineType) {
                    return;
                }
            }
            DonneesADN.Modele.Entrees.EntreesHades.Variante.OuvrageSurv newOuvrageSurvVariante = new DonneesADN.Modele.Entrees.EntreesHades.Variante.OuvrageSurv();
            newOuvrageSurvVariante.setNum(lineNum);
            newOuvrageSurvVariante.setType(lineType);
            variant.getOuvrageSurv().add(newOuvrageSurvVariante);
        }
    }
}
