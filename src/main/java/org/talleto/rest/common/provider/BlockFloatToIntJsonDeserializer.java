/*
 * Jackson deserializer for integer fields that rejects fractional JSON numbers with an
 * input-mismatch error instead of truncating them; any other value is read as an Integer.
 */
package org.talleto.rest.common.provider;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads a whole number, refusing a fractional one rather than cutting it to an int.
 */
public class BlockFloatToIntJsonDeserializer extends StdDeserializer<Integer> {

    public BlockFloatToIntJsonDeserializer() {
        super(Integer.class);
    }

    @Override
    public Integer deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Only float tokens are checked: 3.0 and 2.5 are both refused, while 3 goes on to normal
        // Integer reading.
        if (p.currentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
            return ctxt.reportInputMismatch(this, "Expected a whole number but got %s", p.getText());
        }
        return ctxt.readValue(p, Integer.class);
    }
}
