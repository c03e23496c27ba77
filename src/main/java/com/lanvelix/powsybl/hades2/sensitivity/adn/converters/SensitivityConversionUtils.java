/*
 * Static helpers shared by the factor converters. They fold side-1 function types, locate the
 * monitored branch's quadripole number, and register a variable in a named Hades regroup.
 * getFunctionType is the common gate: both findFunction and GenericConverter test its folded
 * result. Lookups that miss in the mapper are logged through the shared logger rather than
 * rethrown, except where a function type is unsupported. Each addVariableToSet call mutates the
 * given ADN data and regroup list in place.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn.converters;

import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Identifiable;
import com.powsybl.iidm.network.Injection;
import com.powsybl.iidm.network.Network;
import com.powsybl.sensitivity.SensitivityFactor;
import com.powsybl.sensitivity.SensitivityFunctionType;
import com.lanvelix.powsybl.adn.DonneesADN;
import com.lanvelix.powsybl.adn.Regroup;
import com.lanvelix.powsybl.adn.TypeEntite;
import com.lanvelix.powsybl.hades2.sensitivity.ADNSensitivityConversionContext;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SensitivityConversionUtils {

    private SensitivityConversionUtils() { }

    public static final Logger LOGGER = LoggerFactory.getLogger(SensitivityConversionUtils.class);

    /**
     * The function type, the side 1 types that the host's factor readers give standing for the
     * branch types handled here.
     */
    public static SensitivityFunctionType getFunctionType(SensitivityFactor factor) {
        // Any other type, such as a side-2 branch type, comes back unchanged and so matches no
        // branch test in findFunction or GenericConverter.
        return switch (factor.getFunctionType()) {
            case BRANCH_ACTIVE_POWER_1 -> SensitivityFunctionType.BRANCH_ACTIVE_POWER;
            case BRANCH_CURRENT_1 -> SensitivityFunctionType.BRANCH_CURRENT;
            default -> factor.getFunctionType();
        };
    }

    /**
     * The boolean result only says whether conversion may go on. A mapping miss still returns
     * true, with functionFound left as it was, so callers must check both.
     */
    public static boolean findFunction(SensitivityFactor factor, Network network, AtomicBoolean functionFound, AtomicInteger lineNum, AtomicInteger lineType, ADNSensitivityConversionContext context) {
        String id = null;
        if (getFunctionType(factor) == SensitivityFunctionType.BRANCH_ACTIVE_POWER) {
            id = factor.getFunctionId();
        } else if (getFunctionType(factor) == SensitivityFunctionType.BRANCH_CURRENT) {
            // If LoadFlow is in DC mode, intensity is not available
            id = factor.getFunctionId();
            // Current is only refused in DC mode. This is the one false return, and lineNum,
            // lineType and functionFound stay untouched.
            if (context.getLoadFlowParameters().isDc()) {
                LOGGER.error("Impossible to convert compute sensitivity of the intensity on line {} because the intensity is not available in DC mode.", id);
                return false;
            }
        } else {
            // Function types other than the two branch types are a programming error here, since
            // GenericConverter only routes these two.
            throw new IllegalStateException();
        }
        Branch branch = network.getBranch(id);
        try {
            // When the network holds no branch with this id, the raw function id is looked up in
            // the mapper instead.
            lineNum.set(context.getMapper().getInt(ADNSubset.QUADRIPOLE, branch != null ? branch.getId() : id));
            lineType.set(TypeEntite.ENTITE_QUAD.value());
            functionFound.set(true);
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
        }

        return true;
    }

    /**
     * Adds one variable to the regroup named regroupName, creating the regroup if needed, and
     * makes sure that regroup's number is in regroupsList. Each step checks for an existing entry
     * first, so repeated calls add nothing twice. Both the ADN data and the passed list are
     * modified in place.
     */
    public static void addVariableToSet(DonneesADN data, int variableNum, String regroupName, TypeEntite typeEntite, List<Integer> regroupsList) {
        Regroup variableSet = new Regroup();
        boolean toBeCreated = true;
        int maxNum = 0;
        for (Regroup regroup : data.getModele().getEntrees().getEntreesHades().getRegroup()) {
            if (regroup.getNom().equals(regroupName)) {
                variableSet = regroup;
                toBeCreated = false;
                break;
            }
            // maxNum only covers regroups before a match. It is used only when no match exists,
            // and then it covers them all. With existing numbers 1 and 4 and no "PSTs" entry, the
            // new regroup gets number 5; with no regroups at all, it gets 1.
            maxNum = Math.max(maxNum, regroup.getNum());
        }
        if (toBeCreated) {
            variableSet.setNom(regroupName);
            variableSet.setNum(maxNum + 1);
            data.getModele().getEntrees().getEntreesHades().getRegroup().add(variableSet);
        }

        toBeCreated = true;
        for (Regroup.Ouvragecoeff ouvragecoeff : variableSet.getOuvragecoeff()) {
            // Duplicates are judged by the work number alone, whatever its entity type.
            if (ouvragecoeff.getOuvrage() == variableNum) {
                toBeCreated = false;
                break;
            }
        }

        if (toBeCreated) {
            Regroup.Ouvragecoeff ouvragecoeff = new Regroup.Ouvragecoeff();
            ouvragecoeff.setOuvrage(variableNum);
            ouvragecoeff.setType(typeEntite.value());
            // Each variable enters its set with an active coefficient of 1 and a reactive
            // coefficient of 0.
            ouvragecoeff.setCoeffp(1.0f);
            ouvragecoeff.setCoeffq(0.0f);
            variableSet.getOuvragecoeff().add(ouvragecoeff);
        }

        toBeCreated = true;
        for (int setNum : regroupsList) {
            if (setNum == variableSet.getNum()) {
                toBeCreated = false;
                break;
            }
        }

        if (toBeCreated) {
            // The list is mutated directly, so the caller's list, such as the live Hades regroup
            // list, gains the number.
            regroupsList.add(variableSet.getNum());
        }
    }

    /**
     * @return an Injection object from the network, if it exists and is an injection, null otherwise
     */
    public static Injection getInjectionFrom(Network network, String id) {
        // An unknown id yields null here, and a null fails the instanceof test, so both unknown
        // and non-injection ids return null.
        Identifiable identifiable = network.getIdentifiable(id);
        if (identifiable instanceof Injection) {
            return (Injection) identifiable;
        }
        return null;
    }

    /**
     * Basic branch mapping check
     *
     * @param branch  the branch to check
     * @param context the conversion context holding the mapper
     * @return the quadripole number mapped to the branch, -1 if it is not mapped
     */
    public static int checkBranch(final Branch branch, final ADNSensitivityConversionContext context) {
        // An unknown branch is reported as -1; an unmapped one is logged and reported as -1 rather than thrown.
        if (branch == null) {
            return -1;
        }
        try {
            return context.getMapper().getInt(ADNSubset.QUADRIPOLE, branch.getId());
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage());
        }
        return -1;
    }
}
