/*
 * Final component in a chain: it has no child, and its response type is Void. The constructor
 * looks up a ConditionListProvider by name and class in ProviderPool. request then passes each
 * whole batch of rows to the provider's update. Both failure paths rethrow only the message, so
 * the original cause is lost. Because there is no child, the inherited start, finish and interrupt
 * do nothing beyond setting the interrupt flag.
 */
package com.brirodor.server.service.component.bulk;

import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.conditionlist.ConditionListException;
import com.brirodor.server.provider.conditionlist.ConditionListProvider;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

public class Bulk2ConditionList extends AbstractComponent<List<String[]>, Void>
{
  public Bulk2ConditionList(final Configuration config, final String providerName) throws ConfigurationException
  {
    this(config, providerName, ConditionListProvider.class);
  }

  /**
   * The protected generic form lets a subclass require a more specific provider type for the pool
   * lookup.
   */
  protected <T extends ConditionListProvider> Bulk2ConditionList(final Configuration config, final String providerName, final Class<T> providerClass) throws ConfigurationException
  {
    super(config);

    try
    {
      mConditionList = ProviderPool.get(providerName, providerClass);
    }
    catch(ProviderException e)
    {
      // A failed lookup becomes a ConfigurationException, so the error surfaces while the chain is
      // being built.
      throw new ConfigurationException(e.getMessage());
    }
  }

  @Override
  public void request(final List<String[]> request) throws ComponentException
  {
    try
    {
      // The whole list goes to the provider in one call, with true as the second argument.
      mConditionList.update(request, true);
    }
    catch(ConditionListException e)
    {
      throw new ComponentException(e.getMessage());
    }
  }

  private final ConditionListProvider mConditionList;
}
