/*
 * Filters report messages; the factory builds one from show/hide strings.
 */
package com.elsatra.report;

public interface ReportFilter {

  boolean isValid(ReportMessage message);

  interface Factory {
    ReportFilter newInstance(final String show, final String hide);
  }
}
