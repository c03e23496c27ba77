/*
 * Converts a network and a sensitivity conversion context into DonneesADN input for Hades2, and
 * maps its output back to SensitivityValue objects. convertForSensi first runs the base ADN
 * conversion. It then adds the sensitivity parameters and a fixed set of AS result options.
 * Finally it re-reads the factors and hands each one to GenericConverter, sorted by variable type,
 * together with the variant its contingency context points to. The two toValue overloads organize
 * either the whole output or one contingency's Defaut, then build values using the factor and
 * contingency indices assigned by the context, with -1 marking the base case.
 */
package com.lanvelix.powsybl.hades2.sensitivity;

import com.powsybl.commons.reporter.Reporter;
import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityValue;
import com.powsybl.sensitivity.SensitivityVariableSet;
import com.powsybl.sensitivity.SensitivityVariableType;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.ParamHades;
import com.lanvelix.powsybl.hades2.sensitivity.adn.AdnOutputOrganizer;
import com.lanvelix.powsybl.hades2.sensitivity.adn.OrganizedAdnOutput;
import com.lanvelix.powsybl.hades2.sensitivity.adn.converters.GenericConverter;
import com.lanvelix.powsybl.iidm.export.adn.xml.Hades2ADNConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ADNSensitivityConverter extends Hades2ADNConverter {

    public ADNSensitivityConverter(Network network) {
        super(network);
    }

    public DonneesADN convertForSensi(ADNSensitivityConversionContext context) {
        // The base conversion has to come first: the next two steps write into the parameters that
        // it creates and read the variants from its inputs.
        DonneesADN donneesADN = super.convert(context, Reporter.NO_OP);
        createSensiParameters(context, donneesADN);
        createSensiInputs(context, donneesADN);
        return donneesADN;
    }

    @Override
    protected boolean isComputationTypeAvailable(String computationType) {
        // This list sets which computation types the conversion accepts here: LF, AS and SENSI_AS.
        return Arrays.asList("LF", "AS", "SENSI_AS").contains(computationType);
    }

    private void createSensiParameters(ADNSensitivityConversionContext context, DonneesADN donneesADN) {
        ADNSensitivityAnalysisParameters parameters = context.getAdnSensitivityComputationParameters();

        ParamHades.ParamSensi paramSensi = new ParamHades.ParamSensi();
       // The ADN model takes these switches as the strings "true" or "false".
       paramSensi.setCalculLf(Boolean.toString(parameters.isComputeInitialLoadflow()));
        paramSensi.setDephas(Boolean.toString(parameters.isComputeSensitivityToPsts()));
        paramSensi.setCalculInj(Boolean.toString(parameters.isComputeSensitivityToInjections()));
        // The enum ordinal is written, so FLOW_EQ is sent as 0 and ANGLE_SHIFT_EQ as 1.
        paramSensi.setTypeEqTd(parameters.getEquationTypePST().ordinal());
        paramSensi.setSeuilRes(parameters.getResultsThreshold());
        paramSensi.setHubPtdf(parameters.getHubPtdf());
        donneesADN.getModele().getParametres().getParamHades().setParamSensi(paramSensi);


        // TODO : To pass through ADNSensitivityAnalysisParameters ?
        ParamHades.TypeResAS typeResAS = new ParamHades.TypeResAS();
        // These AS result options are fixed and do not depend on the analysis parameters.
        typeResAS.setEpsBilanNk(-1);
        typeResAS.setContraintes(true);
        typeResAS.setCoefRep(false);
        typeResAS.setEcritResN(true);
        typeResAS.setVminVmax(false);
        typeResAS.setSeuilAggCtrVBas(-1);
        typeResAS.setSeuilAggCtrVHt(-1);
        typeResAS.setSeuilAggCtrT(0.1f);
        typeResAS.setReferenceCtrT(0);
        typeResAS.setDeltaAggCtrVBas(-1);
        typeResAS.setDeltaAggCtrVHt(-1);
        typeResAS.setDeltaAggCtrT(-1);
        typeResAS.setAllCtrG(false);
        typeResAS.setModeRapide(false);
        typeResAS.setCalcSoprano(false);
        typeResAS.setReportRefMin(3);
        typeResAS.setReportEditCoeff(0.1f);
        donneesADN.getModele().getParametres().getParamHades().setTypeResAS(typeResAS);
    }

    private void createSensiInputs(ADNSensitivityConversionContext context, DonneesADN donneesADN) {
        GenericConverter converter = new GenericConverter(context);

        if (context.getSensitivityFactorReader() != null) {

            // Variants are indexed by name so that a SPECIFIC factor can find its contingency's
            // variant by contingency id. Collectors.toMap throws IllegalStateException if two
            // variants share a name.
            Map<String, DonneesADN.Modele.Entrees.EntreesHades.Variante> variantesById = donneesADN.getModele()
                    .getEntrees()
                    .getEntreesHades()
                    .getVariante()
                    .stream()
                    .collect(Collectors.toMap(DonneesADN.Modele.Entrees.EntreesHades.Variante::getNom, Function.identity()));

            List<SensitivityFactor> factors = new ArrayList<>();
            // The reader is read a second time, which creates new factor instances. It must
            // therefore support repeated reads, since the context constructor already consumed it
            // once.
            context.getSensitivityFactorReader().read((functionType, functionId, variableType, variableId, variableSet, contingencyContext) ->
                    factors.add(new SensitivityFactor(functionType, functionId, variableType, variableId, variableSet, contingencyContext)));

            // Stream.sorted is stable on this ordered stream, so factors of the same variable type
            // keep reader order. Variable types come in this order: injections, then HVDC lines,
            // then transformer phases, then the rest.
            factors.stream()
                    .sorted(this::compareSensitivityFactorVariable)
                    .forEach(factor -> {

                        SensitivityVariableSet sensitivityVariableSet = factor.isVariableSet() ?
                                findVariableSet(context.getVariableSets(), factor.getVariableId()) :
                                null;

                        switch(factor.getContingencyContext().getContextType()) {
                            case NONE:
                                // A NONE factor is passed an explicit null variant, while an ALL
                                // factor goes through the overload that takes no variant argument.
                                converter.convert(factor, sensitivityVariableSet, network, donneesADN, null);
                                break;
                            case ALL:
                                converter.convert(factor, sensitivityVariableSet, network, donneesADN);
                                break;
                            case SPECIFIC:
                                converter.convert(factor, sensitivityVariableSet, network, donneesADN, variantesById.get(factor.getContingencyContext().getContingencyId()));
                                break;
                            default:
                                break;
                        }

            });
            // The stored list is in reader order, because the sort only reordered the stream.
            // factorIndexes and factorsPerContingency still hold the instances created by the
            // constructor.
            context.setFactors(factors);
        }
    }

    /**
     * Ranks variable types for the conversion order. Equal types, or two types outside the three
     * listed, compare as 0. For example, comparing TRANSFORMER_PHASE with HVDC_LINE_ACTIVE_POWER
     * returns 1.
     */
    private int compareSensitivityFactorVariable(SensitivityFactor factor1, SensitivityFactor factor2) {
        if (factor1.getVariableType() == factor2.getVariableType()) {
            return 0;
        }
        // Place INJECTION_ACTIVE_POWER first
        if (factor1.getVariableType() == SensitivityVariableType.INJECTION_ACTIVE_POWER) {
            return -1;
        } else if (factor2.getVariableType() == SensitivityVariableType.INJECTION_ACTIVE_POWER) {
            return 1;
        } else if (factor1.getVariableType() == SensitivityVariableType.HVDC_LINE_ACTIVE_POWER) {
            return -1;
        } else if (factor2.getVariableType() == SensitivityVariableType.HVDC_LINE_ACTIVE_POWER) {
            return 1;
        } else if (factor1.getVariableType() == SensitivityVariableType.TRANSFORMER_PHASE) {
            return -1;
        } else if (factor2.getVariableType() == SensitivityVariableType.TRANSFORMER_PHASE) {
            return 1;
        }
        return 0;
    }

    List<SensitivityValue> toValue(ADNSensitivityConversionContext context, DonneesADN data) {
        GenericConverter converter = new GenericConverter(context);
        // The whole output is organized, and only the base-case factors are read from it.
        OrganizedAdnOutput organizedAdnOutput = AdnOutputOrganizer.organize(data);

        List<SensitivityValue> sensitivityValues = new ArrayList<>();
        // The base-case list holds the NONE and ALL factors, and each of them is given contingency
        // index -1.
        for (SensitivityFactor factor : context.getFactorsForContingency(null)) {
            SensitivityVariableSet sensitivityVariableSet = factor.isVariableSet() ?
                    findVariableSet(context.getVariableSets(), factor.getVariableId()) :
                    null;
            sensitivityValues.add(converter.toValue(factor, sensitivityVariableSet, context.getFactorIndex(factor), -1, network, organizedAdnOutput));
        }
        return sensitivityValues;
    }

    List<SensitivityValue> toValue(ADNSensitivityConversionContext context,
                                   DonneesADN.Modele.Sorties.SortieHades.Defaut adnContingency,
                                   Contingency contingency,
                                   int contingencyNum) {
        GenericConverter converter = new GenericConverter(context);
        // Only this contingency's Defaut element is organized, so values come from its results
        // alone.
        OrganizedAdnOutput organizedAdnOutput = AdnOutputOrganizer.organize(adnContingency);

        List<SensitivityValue> sensitivityValues = new ArrayList<>();
        for (SensitivityFactor factor : context.getFactorsForContingency(contingency)) {
            SensitivityVariableSet sensitivityVariableSet = factor.isVariableSet() ?
                    findVariableSet(context.getVariableSets(), factor.getVariableId()) :
                    null;
            // The contingency must be known to the context, because getContingencyIndex throws for
            // unknown ones.
            sensitivityValues.add(converter.toValue(factor, sensitivityVariableSet, context.getFactorIndex(factor), context.getContingencyIndex(contingency), network, organizedAdnOutput));
        }
        return sensitivityValues;
    }

    /**
     * Returns null when no variable set has the given id. If several sets share an id, findAny may
     * return any of them.
     */
    private SensitivityVariableSet findVariableSet(List<SensitivityVariableSet> variableSets, String id) {
        Optional<SensitivityVariableSet> result = variableSets.stream()
                .filter(variableSet -> variableSet.getId().equals(id))
                .findAny();
        return result.isPresent() ?
                result.get() :
                null;
    }

}
