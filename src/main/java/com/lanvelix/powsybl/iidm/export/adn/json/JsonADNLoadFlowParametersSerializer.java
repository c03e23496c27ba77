/*
 * Reads and writes the ADNLoadFlowParameters extension as a JSON object of four named fields,
 * registered under the extension's name and the load flow parameters category.
 */
package com.lanvelix.powsybl.iidm.export.adn.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.extensions.ExtensionJsonSerializer;
import com.powsybl.loadflow.LoadFlowParameters;
import com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters;

import java.io.IOException;

/**
 * JSON form of the ADNLoadFlowParameters extension in a load flow parameters file.
 */
public class JsonADNLoadFlowParametersSerializer implements ExtensionJsonSerializer<LoadFlowParameters, ADNLoadFlowParameters> {

    @Override
    public void serialize(ADNLoadFlowParameters parameters, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // All four fields are always written, defaults included.
        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField("dcCosphi", parameters.getDcCosphi());
        jsonGenerator.writeStringField("dcVoltageInitMode", parameters.getDcVoltageInitMode());
        jsonGenerator.writeNumberField("dcVoltageCoeff400", parameters.getDcVoltageCoeff400());
        jsonGenerator.writeNumberField("dcVoltageCoeff225", parameters.getDcVoltageCoeff225());
        jsonGenerator.writeEndObject();
    }

    @Override
    public ADNLoadFlowParameters deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException {
        // Any field absent from the JSON keeps its default value.
        ADNLoadFlowParameters parameters = new ADNLoadFlowParameters();
        // The parser must start inside the extension's object; the loop stops at that object's
        // closing token.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            // Moves from the field name to its value token, which the getters below then read.
            parser.nextToken();
            switch (name) {
                case "dcCosphi" -> parameters.setDcCosphi(parser.getFloatValue());
                case "dcVoltageInitMode" -> parameters.setDcVoltageInitMode(parser.getValueAsString());
                case "dcVoltageCoeff400" -> parameters.setDcVoltageCoeff400(parser.getFloatValue());
                case "dcVoltageCoeff225" -> parameters.setDcVoltageCoeff225(parser.getFloatValue());
                // An unknown field stops reading with an exception instead of being skipped.
                default -> throw new PowsyblException("Unexpected field: " + name);
            }
        }
        return parameters;
    }

    @Override
    public String getExtensionName() {
        // The same name that ADNLoadFlowParameters.getName returns, so the JSON entry and the
        // extension match.
        return "ADNLoadFlowParameters";
    }

    @Override
    public String getCategoryName() {
        // Ties the extension to load flow parameter files.
        return "loadflow-parameters";
    }

    @Override
    public Class<? super ADNLoadFlowParameters> getExtensionClass() {
        return ADNLoadFlowParameters.class;
    }
}
