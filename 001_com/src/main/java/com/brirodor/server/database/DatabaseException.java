/*
 * Checked exception carrying only a message, for database setting and lookup errors.
 */
package com.brirodor.server.database;

public class DatabaseException extends Exception {
   public DatabaseException(String message) {
      super(message);
   }
}
