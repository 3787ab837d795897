/*
 * Installs, for each response, a Jackson writer modifier that supplies a filter provider under the
 * id "typeSpecificFilter". Types serialized with that filter id can then be written, since Jackson
 * fails when a referenced filter id has no provider.
 */
package org.talleto.rest.filter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.jakarta.rs.cfg.EndpointConfigBase;
import com.fasterxml.jackson.jakarta.rs.cfg.ObjectWriterInjector;
import com.fasterxml.jackson.jakarta.rs.cfg.ObjectWriterModifier;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.talleto.api.jackson.util.TypeSpecificFilter;

@Provider
public class JsonMappingExceptionOnCollectionResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestCtx, ContainerResponseContext responseCtx) throws IOException {
        // ObjectWriterInjector keeps the modifier per thread, and the Jackson provider applies it
        // when it later writes this response's entity.
        ObjectWriterInjector.set(new ObjectWriterModifier() {
            @Override
            public ObjectWriter modify(EndpointConfigBase<?> endpoint, MultivaluedMap<String, Object> responseHeaders,
                                       Object valueToWrite, ObjectWriter w, JsonGenerator g) {
                // A new provider and TypeSpecificFilter are built on every write.
                FilterProvider filterProvider = new SimpleFilterProvider()
                        .addFilter("typeSpecificFilter", new TypeSpecificFilter());

                return w.with(filterProvider);
            }
        });
    }
}
