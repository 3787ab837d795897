/*
 * Hooks JsonGenerator.setPrettyPrinter so a generator is given a fresh copy of the default pretty
 * printer instead of that instance itself. install attaches the ByteBuddy agent and inlines
 * SetPrettyPrinterAdvice at the start of each one-argument setPrettyPrinter, even if JsonGenerator
 * is already loaded.
 */
package org.talleto.rest.servlet;

import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.util.Instantiatable;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.instrument.Instrumentation;

import lombok.extern.slf4j.Slf4j;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.Advice.OnMethodEnter;

import static net.bytebuddy.matcher.ElementMatchers.isChildOf;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Fix for jackson-jakarta-rs-providers#54: hooks JsonGenerator.setPrettyPrinter so that the shared
 * default pretty printer is replaced by a new instance of it
 */
@Slf4j
public class JerseyJacksonPrettyPrinterFix {

  /**
   * The advice compares arguments with this by identity, so only callers passing this very object
   * are affected.
   */
  public static final PrettyPrinter DEFAULT_PRETTYPRINTER =
      new ObjectMapper().getSerializationConfig().getDefaultPrettyPrinter();

  private JerseyJacksonPrettyPrinterFix() {}

  public static void install() {
    try {
      log.info(
          "Installing fix for Jackson DefaultPrettyPrinter concurrency bug"
              + " (jackson-jakarta-rs-providers#54)");
      Instrumentation instrumentation = ByteBuddyAgent.install();
      // Retransformation with class format changes disabled lets a loaded JsonGenerator be
      // rewritten; inlined advice adds no members, which that mode requires.
      new AgentBuilder.Default()
          .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
          .disableClassFormatChanges()
          .type(
              named("com.fasterxml.jackson.core.JsonGenerator"),
              isChildOf(JerseyJacksonPrettyPrinterFix.class.getClassLoader()))
          .transform(
              (builder, typeDescription, classLoader, javaModule, protectionDomain) ->
                  builder.visit(
                      Advice.to(SetPrettyPrinterAdvice.class)
                          .on(named("setPrettyPrinter").and(takesArguments(1)))))
          .installOn(instrumentation);
      log.info("Registered the DefaultPrettyPrinter clone-on-set hook");
    } catch (Exception error) {
      log.error("Failed installing the DefaultPrettyPrinter fix hook", error);
    }
  }

  static class SetPrettyPrinterAdvice {
    @OnMethodEnter
    static void onEnter(@Advice.Argument(value = 0, readOnly = false) PrettyPrinter pp) {
      // Since the argument is not read-only, assigning pp replaces what the original method
      // receives, so each generator gets its own printer from createInstance; any other printer
      // passes through unchanged.
      if (pp == DEFAULT_PRETTYPRINTER && pp instanceof Instantiatable) {
        pp = (PrettyPrinter) ((Instantiatable<?>) pp).createInstance();
      }
    }
  }
}
