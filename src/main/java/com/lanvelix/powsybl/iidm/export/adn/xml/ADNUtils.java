/*
 * Creates the JAXB context for the ADN object factory lazily, once, under the class lock, and
 * returns that same instance to every later caller.
 */
package com.lanvelix.powsybl.iidm.export.adn.xml;

import com.powsybl.commons.PowsyblException;
import com.lanvelix.powsybl.adn.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Holds the JAXB context of the ADN classes, created once on first use.
 */
public final class ADNUtils {

    private static JAXBContext jaxbContext;

    private ADNUtils() {
    }

    public static synchronized JAXBContext loadJaxbContext() {
        if (jaxbContext == null) {
            try {
                jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
            } catch (JAXBException e) {
                // On failure the field stays null, so the next call tries again.
                throw new PowsyblException("Cannot create the ADN JAXB context", e);
            }
        }
        return jaxbContext;
    }
}
