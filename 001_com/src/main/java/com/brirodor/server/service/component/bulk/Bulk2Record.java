/*
 * Splits a batch of rows into single-row requests to the child and gathers the child's row
 * responses into one list. At finish, that list goes up to the parent. Per-batch state lives in
 * mBulkResponse, so request has to come before the responses and finish.
 */
package com.brirodor.server.service.component.bulk;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class Bulk2Record extends AbstractComponent<List<String[]>, String[]>
{
  public Bulk2Record(final Configuration config, final Component<String[], ?, ?> child)
  {
    super(config, child);
  }

  @Override
  public void request(final List<String[]> bulkRequest) throws ComponentException
  {
    final int size = bulkRequest.size();

    // Starts a fresh collector for each batch; sizing it to the batch avoids growth when each row
    // gives one response.
    mBulkResponse = new ArrayList<>(size);

    for(int i = 0; i < size; ++i)
    {
      final String[] request = bulkRequest.get(i);

      // Rows are forwarded in list order, so responses that the child returns right away are
      // collected in the same order.
      mChild.request(request);
    }
  }

  @Override
  public void response(final String[] response) throws ComponentException
  {
    mBulkResponse.add(response);
  }

  @Override
  public void finish() throws ComponentException
  {
    try
    {
      // The child finishes first, so any responses it emits while finishing still land in the list
      // before it is sent.
      super.finish();

      if(mBulkResponse != null)
      {
        // A null list means no request came since the last finish, so nothing is sent.
        mParent.response(mBulkResponse);
      }
    }
    finally
    {
      // Clears the list even if finishing fails, so a second finish sends nothing and the next
      // batch starts empty.
      mBulkResponse = null;
    }
  }

  private List<String[]> mBulkResponse;
}
