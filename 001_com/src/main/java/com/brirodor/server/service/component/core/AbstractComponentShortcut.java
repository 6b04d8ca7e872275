/*
 * Wraps a prebuilt chain so it can be used as one component with the chain's request type P. Every
 * call goes straight to the chain's head. This includes setParent, so the head reports directly to
 * the outer parent and the shortcut never sees responses; that is why response does nothing. The
 * wrapper keeps no other state.
 */
package com.brirodor.server.service.component.core;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.shared.configuration.Configuration;

public abstract class AbstractComponentShortcut<P, R> implements Component<P, R, AbstractComponentShortcut<P, R>>
{
  protected AbstractComponentShortcut(final Configuration config, final Component<P, ?, ?> child)
  {
    mChild = child;
  }

  @Override
  public void start() throws ComponentException, InterruptedException
  {
    mChild.start();
  }

  @Override
  @SuppressWarnings("unchecked")
  public AbstractComponentShortcut<P, R> copy()
  {
    try
    {
      final AbstractComponentShortcut<P, R> copy = (AbstractComponentShortcut<P, R>)super.clone();

      // The copied chain gets its parent when the enclosing component's copy calls setParent on
      // this copy, which forwards that call here.
      copy.mChild = (Component<P, ?, ?>)mChild.copy();

      return copy;
    }
    catch(CloneNotSupportedException e)
    {
      throw new RuntimeException(e); //  shouldn't happen
    }
  }

  @Override
  public void setParent(final Component<?, P, ?> parent)
  {
    // Gives the outer parent to the chain's head, not to the shortcut itself.
    mChild.setParent(parent);
  }

  @Override
  public void handleProperty(final Object property, final Object value) throws ComponentException
  {
    mChild.handleProperty(property, value);
  }

  @Override
  public void request(final P request) throws ComponentException
  {
    mChild.request(request);
  }

  @Override
  public void response(final R response) throws ComponentException
  {
    // nop
  }

  @Override
  public void finish() throws ComponentException
  {
    mChild.finish();
  }

  @Override
  public void interrupt()
  {
    mChild.interrupt();
  }

  @Override
  public void terminate()
  {
    mChild.terminate();
  }

  protected Component<P, ?, ?> mChild;
}
