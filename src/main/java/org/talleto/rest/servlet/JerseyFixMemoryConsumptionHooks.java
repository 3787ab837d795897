/*
 * Patches Jersey's method-selecting router at runtime so that when its fillMediaTypes step reports
 * types gathered from workers, the collected set shrinks to one wildcard media type. install
 * attaches the ByteBuddy agent and registers a transformer that sends fillMediaTypes calls to the
 * static fillMediaTypes here. That method runs the original body through a super call and then
 * rewrites the set the body filled.
 */
package org.talleto.rest.servlet;

import jakarta.ws.rs.core.MediaType;

import java.lang.instrument.Instrumentation;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Argument;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

import static net.bytebuddy.matcher.ElementMatchers.isChildOf;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.returns;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;

/**
 * Hooks the Jersey server routing initialization to reduce its memory consumption.
 */
@Slf4j
public class JerseyFixMemoryConsumptionHooks {

    private JerseyFixMemoryConsumptionHooks() {
    }

    /**
     * No redefinition strategy is set, so only a router class loaded after installOn is changed;
     * install must run before Jersey loads that class. Any failure is logged, and Jersey then
     * keeps its own behavior.
     */
    public static void install() {
        try {
            log.info("Install the ByteBuddy Java agent");
            Instrumentation instrumentation = ByteBuddyAgent.install();
            log.info("Hook the Jersey server initialization, improving memory consumption");
            // The method match needs the name, a boolean return and a Set as first parameter, so
            // other overloads stay untouched.
            new AgentBuilder.Default()
                    .type(
                            named("org.glassfish.jersey.server.internal.routing.AbstractMethodSelectingRouter"),
                            isChildOf(JerseyFixMemoryConsumptionHooks.class.getClassLoader()))
                    .transform((builder, typeDescription, classLoader, javaModule, protectionDomain) -> builder
                            .method(
                                    named("fillMediaTypes")
                                            .and(returns(boolean.class))
                                            .and(takesArgument(0, Set.class)))
                            .intercept(MethodDelegation.to(JerseyFixMemoryConsumptionHooks.class)))
                    .installOn(instrumentation);
            log.info("Registered the fillMediaTypes hook");
        } catch (Exception error) {
            log.error("Failed installing the fillMediaTypes hook for the Jersey server", error);
        }
    }

    /**
     * Intercepts AbstractMethodSelectingRouter.fillMediaTypes(Set, ...) and
     * runs the original code; if it returns {@code true} then the collected types are
     * replaced by a single wildcard:
     * {@code effectiveTypes.clear(); effectiveTypes.add(MediaType.WILDCARD_TYPE);}
     *
     * @param effectiveTypes the media types filled by the original method
     * @param superCall      the call to the original method
     */
    @RuntimeType
    public static Object fillMediaTypes(
            @Argument(0) Set<MediaType> effectiveTypes,
            @SuperCall Callable<Object> superCall)
            throws Exception {
        // The original method runs first and fills effectiveTypes; @RuntimeType lets the boxed
        // result go back as Object and be unboxed for the caller. For example, a set filled with
        // application/json and text/plain plus a true result ends holding only the wildcard, while
        // a false result leaves the set as filled.
        boolean mediaTypesFromWorkers = (boolean) superCall.call();
        if (mediaTypesFromWorkers) {
            effectiveTypes.clear();
            effectiveTypes.add(MediaType.WILDCARD_TYPE);
        }
        return mediaTypesFromWorkers;
    }
}
