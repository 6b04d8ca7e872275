/*
 * Adapter giving custom plugins string-based access to a core transaction. Reading a variable that
 * exists marks it consumed, while writes go through maybeSet and do not consume. A removal returns
 * the removed value as text. The name set is an unmodifiable view of the transaction's keys.
 */
package com.brirodor.server.plugin.custom;

import com.brirodor.server.api.Transaction;

import java.util.Collections;
import java.util.Set;

public class CustomTransaction implements Transaction {
  private final com.brirodor.server.core.Transaction mTrx;

  public CustomTransaction(final com.brirodor.server.core.Transaction trx) {
    mTrx = trx;
  }

  @Override
  public String get(final String name) {
    final String value = mTrx.getValueAsString(name);
    if (value != null) {
      // A missing name returns null and leaves the consumed state untouched.
      mTrx.setConsumed(name);
    }
    return value;
  }

  @Override
  public void set(final String name, final String value) {
    // will not consume the variable
    mTrx.maybeSet(name, value);
  }

  @Override
  public String remove(final String name) {
    final Object value = mTrx.removeVariable(name);
    return value == null ? null : value.toString();
  }

  @Override
  public Set<String> getNames() {
    return Collections.unmodifiableSet(mTrx.getValues().keySet());
  }
}
