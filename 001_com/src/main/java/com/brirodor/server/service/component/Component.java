/*
 * Link in a processing chain: it receives P requests, passes R requests to its child, takes R
 * responses back through response, and reports P-typed results to the parent given by setParent.
 */
package com.brirodor.server.service.component;

import com.elsatra.terminatable.Terminatable;

public interface Component<P, R, C> extends Cloneable, Terminatable
{
  void start() throws ComponentException, InterruptedException;

  C copy();

  void handleProperty(final Object property, final Object value) throws ComponentException;

  void setParent(Component<?, P, ?> parent);

  void request(P request) throws ComponentException;

  void response(R response) throws ComponentException;

  void finish() throws ComponentException;

  void interrupt();
}
