/*
 * Turns a parsed ADN sensitivity file into an OrganizedAdnOutput by walking the load-flow results
 * list of either the first SortieHades entry or a single Defaut contingency. Each ResSensiDC or
 * ResSensiAC in that list becomes one PerFunctionDcResult or PerFunctionAcResult. It is filled
 * element by element by the matching dealWith...Element method and then stored under its monitored
 * branch number. Entries of any other class are skipped, while an unsupported element name,
 * element class or entity type throws a PowsyblException and aborts the whole organize call. The
 * class is a static utility and keeps no state between calls.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn;

import com.powsybl.commons.PowsyblException;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.EltResSensiAC;
import com.lanvelix.powsybl.adn.EltResSensiACEchange;
import com.lanvelix.powsybl.adn.EltResSensiDC;
import com.lanvelix.powsybl.adn.EltResSensiDCEchange;
import com.lanvelix.powsybl.adn.EltResSensiTD;
import com.lanvelix.powsybl.adn.ResSensiAC;
import com.lanvelix.powsybl.adn.ResSensiDC;
import com.lanvelix.powsybl.adn.TypeEntite;

import java.util.Objects;

import javax.xml.bind.JAXBElement;

public final class AdnOutputOrganizer {
  /**
   * Index into the SortieHades list: the base-case organize reads only the first entry and ignores
   * any later ones.
   */
  private static final int NUM_SORTIE_HADES = 0;

  /**
   * Format used for every rejection; the %s receives either an XML element local name or, for the
   * entity check, the numeric entity type.
   */
  private static final String ERROR_MSG = "Part of ADN file not treated yet: %s";

  private AdnOutputOrganizer() {
  }

  /**
   * Dispatches on two keys: first the Java class of the JAXB value, then its XML local name, so
   * one class feeds different maps by name. For example, an EltResSensiDC named "conso" with num
   * 12 and val 0.3 lands in the load map under key 12. A known class with an unexpected name, or
   * an unknown class, throws instead of being dropped.
   */
  private static void dealWithDCResultElement(JAXBElement dcResultElement, PerFunctionDcResult perFunctionDcResult) {
    // Deal with different kinds of elements
    if (dcResultElement.getValue() instanceof EltResSensiDC) {
      EltResSensiDC elem = (EltResSensiDC) dcResultElement.getValue();
      if (dcResultElement.getName().getLocalPart().equals("groupe")) {
        perFunctionDcResult.addGenerationValue(elem.getNum(), elem.getVal());
      } else if (dcResultElement.getName().getLocalPart().equals("conso")) {
        perFunctionDcResult.addLoadValue(elem.getNum(), elem.getVal());
      } else if (dcResultElement.getName().getLocalPart().equals("td")) {
        perFunctionDcResult.addPSTValue(elem.getNum(), elem.getVal());
      } else if (dcResultElement.getName().getLocalPart().equals("vsc")) {
        perFunctionDcResult.addHvdcValue(elem.getNum(), elem.getVal());
      } else {
        throw new PowsyblException(String.format(ERROR_MSG, dcResultElement.getName().getLocalPart()));
      }
    } else if (dcResultElement.getValue() instanceof EltResSensiDCEchange) {
      EltResSensiDCEchange elem = (EltResSensiDCEchange) dcResultElement.getValue();
      // Exchanges are keyed by name rather than by number, matching the String-keyed map in
      // PerFunctionDcResult.
      if (dcResultElement.getName().getLocalPart().equals("echange")) {
        perFunctionDcResult.addExchangeValue(elem.getNom(), elem.getVal());
      } else {
        throw new PowsyblException(String.format(ERROR_MSG, dcResultElement.getName().getLocalPart()));
      }
    } else {
      throw new PowsyblException(String.format(ERROR_MSG, dcResultElement.getName().getLocalPart()));
    }
  }

  /**
   * Builds one DC function result and registers it. All elements are parsed before the entity type
   * is checked, so an unsupported type throws after parsing but before anything is added to the
   * output.
   */
  private static void dealWithDCResult(ResSensiDC dcResult, OrganizedAdnOutput organizedAdnOutput) {
    // The reference value is kept only if the status did not return an error
    boolean statusOk = dcResult.getStatut() == 0;

    PerFunctionDcResult perFunctionDcResult = new PerFunctionDcResult();
    // A nonzero status writes 0 as the reference flow rather than leaving NaN, while the limit
    // below is copied whatever the status.
    perFunctionDcResult.setReferenceValue(statusOk ? dcResult.getFref() : 0);
    perFunctionDcResult.setLimitValue(dcResult.getFmax());
    // Parse each elements and sort them with a numerotation as key
    for (JAXBElement dcResultElement : dcResult.getEchangeOrGroupeOrConso()) {
      dealWithDCResultElement(dcResultElement, perFunctionDcResult);
    }

    // Add this result in the relevant place
    if (dcResult.getType() == TypeEntite.ENTITE_QUAD.value()) {
      organizedAdnOutput.addPerBranchDcResult(dcResult.getNumOuvrSurv(), perFunctionDcResult);
    } else {
      throw new PowsyblException(String.format(ERROR_MSG, dcResult.getType()));
    }
  }

  /**
   * Same two-level dispatch as the DC variant, but every value is a pair (MW per MW, A per MW).
   * Phase shifters arrive as their own EltResSensiTD class, read through getValMW and getValA, so
   * an EltResSensiAC named "td" throws.
   */
  private static void dealWithACResultElement(JAXBElement acResultElement, PerFunctionAcResult perFunctionAcResult) {
    if (acResultElement.getValue() instanceof EltResSensiAC) {
      EltResSensiAC elem = (EltResSensiAC) acResultElement.getValue();
      if (acResultElement.getName().getLocalPart().equals("groupe")) {
        perFunctionAcResult.addGenerationValue(elem.getNum(), elem.getMWparMW(), elem.getAparMW());
      } else if (acResultElement.getName().getLocalPart().equals("conso")) {
        perFunctionAcResult.addLoadValue(elem.getNum(), elem.getMWparMW(), elem.getAparMW());
      } else if (acResultElement.getName().getLocalPart().equals("vsc")) {
        perFunctionAcResult.addHvdcValue(elem.getNum(), elem.getMWparMW(), elem.getAparMW());
      } else {
        throw new PowsyblException(String.format(ERROR_MSG, acResultElement.getName().getLocalPart()));
      }
    } else if (acResultElement.getValue() instanceof EltResSensiACEchange) {
      EltResSensiACEchange elem = (EltResSensiACEchange) acResultElement.getValue();
      if (acResultElement.getName().getLocalPart().equals("echange")) {
        perFunctionAcResult.addExchangeValue(elem.getNom(), elem.getMWparMW(), elem.getAparMW());
      } else {
        throw new PowsyblException(String.format(ERROR_MSG, acResultElement.getName().getLocalPart()));
      }
    } else if (acResultElement.getValue() instanceof EltResSensiTD) {
      EltResSensiTD elem = (EltResSensiTD) acResultElement.getValue();
      if (acResultElement.getName().getLocalPart().equals("td")) {
        perFunctionAcResult.addPSTValue(elem.getNum(), elem.getValMW(), elem.getValA());
      } else {
        throw new PowsyblException(String.format(ERROR_MSG, acResultElement.getName().getLocalPart()));
      }
    } else {
      throw new PowsyblException(String.format(ERROR_MSG, acResultElement.getName().getLocalPart()));
    }
  }

  /**
   * AC counterpart of dealWithDCResult; it sets only the reference pair, so the resulting
   * PerFunctionAcResult keeps a null limit value.
   */
  private static void dealWithACResult(ResSensiAC acResult, OrganizedAdnOutput organizedAdnOutput) {
    // The reference values are kept only if the status did not return an error
    boolean statusOk = acResult.getStatut() == 0;

    PerFunctionAcResult perFunctionAcResult = new PerFunctionAcResult();
    // Both the active-flow and the current reference fall to 0 on a nonzero status; for example,
    // statut 2 with por 450 and ior 700 gives the pair (0, 0).
    perFunctionAcResult.setReferenceValue(statusOk ? acResult.getPor() : 0, statusOk ? acResult.getIor() : 0);
    // Parse each elements and sort them with a numerotation as key
    for (JAXBElement acResultElement : acResult.getEchangeOrGroupeOrConso()) {
      dealWithACResultElement(acResultElement, perFunctionAcResult);
    }

    // Add this result in the relevant place
    if (acResult.getType() == TypeEntite.ENTITE_QUAD.value()) {
      organizedAdnOutput.addPerBranchAcResult(acResult.getNumOuvrSurv(), perFunctionAcResult);
    } else {
      throw new PowsyblException(String.format(ERROR_MSG, acResult.getType()));
    }
  }

  private static OrganizedAdnOutput organizeAdnOutput(DonneesADN adnData) {
    OrganizedAdnOutput organizedAdnOutput = new OrganizedAdnOutput();
    // Sequencially read the functions results
    DonneesADN.Modele.Sorties.SortieHades output = adnData.getModele().getSorties().getSortieHades().get(NUM_SORTIE_HADES);
    // Results are handled in list order, and objects of any class other than ResSensiDC or
    // ResSensiAC are skipped without error.
    for (Object object : output.getResLF().getContrTransitOrContrTensionOrContrRegulation()) {
      if (object instanceof ResSensiDC) {
        dealWithDCResult((ResSensiDC) object, organizedAdnOutput);
      } else if (object instanceof ResSensiAC) {
        dealWithACResult((ResSensiAC) object, organizedAdnOutput);
      }
    }
    return organizedAdnOutput;
  }

  /**
   * Same loop as the base-case overload, applied to the results list held directly by one
   * contingency.
   */
  private static OrganizedAdnOutput organizeAdnOutput(DonneesADN.Modele.Sorties.SortieHades.Defaut adnContingency) {
    OrganizedAdnOutput organizedAdnOutput = new OrganizedAdnOutput();
    // Sequencially read the functions results
    for (Object object : adnContingency.getResLF().getContrTransitOrContrTensionOrContrRegulation()) {
      if (object instanceof ResSensiDC) {
        dealWithDCResult((ResSensiDC) object, organizedAdnOutput);
      } else if (object instanceof ResSensiAC) {
        dealWithACResult((ResSensiAC) object, organizedAdnOutput);
      }
    }
    return organizedAdnOutput;
  }

  /**
   * Organize ADN output in an intuitive manner.
   *
   * @param adnData the ADN output;
   * @return an organized structure of the ADN file;
   * @throws NullPointerException when ADN content is null.
   */
  public static OrganizedAdnOutput organize(DonneesADN adnData) {
    // Only the argument itself is checked here; the nested model, outputs and results are read
    // without further null checks.
    Objects.requireNonNull(adnData);
    return organizeAdnOutput(adnData);
  }

  /**
   * Organize ADN output in an intuitive manner.
   *
   * @param adnContingency the ADN contingency output;
   * @return an organized structure of the ADN contingency;
   * @throws NullPointerException when contingency content is null.
   */
  public static OrganizedAdnOutput organize(DonneesADN.Modele.Sorties.SortieHades.Defaut adnContingency) {
    // Same up-front null check as the base-case overload, for a single contingency.
    Objects.requireNonNull(adnContingency);
    return organizeAdnOutput(adnContingency);
  }
}
