/*
 * Registers one ShadowModelProcessor instance as Jersey's ModelProcessor; the public constructor
 * makes a new processor, the package-private one takes a given instance.
 */
package org.talleto.rest.servlet;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.model.ModelProcessor;

public class ShadowModelBinder extends AbstractBinder {

  ShadowModelProcessor modelProcessor;

  public ShadowModelBinder() {
    this(new ShadowModelProcessor());
  }

  ShadowModelBinder(ShadowModelProcessor modelProcessor) {
    this.modelProcessor = modelProcessor;
  }

  @Override
  protected void configure() {
    bind(modelProcessor).to(ModelProcessor.class);
  }
}
