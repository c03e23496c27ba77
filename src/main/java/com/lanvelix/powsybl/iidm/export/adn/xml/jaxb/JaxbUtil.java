/*
 * Writes and reads ADN root elements as XML through the JAXB context that ADNUtils loads. A
 * marshaller or unmarshaller is created on each call and never kept, so the class holds no state.
 * JAXB errors leave both methods wrapped in PowsyblException, with a message that names the target
 * class.
 */
package com.lanvelix.powsybl.iidm.export.adn.xml.jaxb;

import com.powsybl.commons.PowsyblException;
import com.lanvelix.powsybl.iidm.export.adn.xml.ADNUtils;

import java.io.Reader;
import java.io.Writer;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Writes and reads ADN root elements (donneesADN, logs) with the shared JAXB context.
 */
public final class JaxbUtil {

    private JaxbUtil() {
    }

    public static <T> void marshallElement(Class<T> clazz, T element, Writer writer) {
        try {
            // JAXB marshallers are not thread-safe, and building a new one for each call lets
            // callers share this method without locking.
            Marshaller marshaller = ADNUtils.loadJaxbContext().createMarshaller();
            // Formatted output makes the written XML indented and one element per line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(clazz.cast(element), writer);
        } catch (JAXBException e) {
            // JAXBException is the only exception caught, so I/O or cast problems outside JAXB's
            // wrapping are not turned into PowsyblException.
            throw new PowsyblException("Cannot write " + clazz.getSimpleName(), e);
        }
    }

    public static <T> T unmarchallReader(Class<T> clazz, Reader reader) {
        try {
            // If the document's root unmarshals to a class other than clazz, the cast throws
            // ClassCastException, which this catch does not wrap.
            return clazz.cast(ADNUtils.loadJaxbContext().createUnmarshaller().unmarshal(reader));
        } catch (JAXBException e) {
            throw new PowsyblException("Cannot read " + clazz.getSimpleName(), e);
        }
    }
}
