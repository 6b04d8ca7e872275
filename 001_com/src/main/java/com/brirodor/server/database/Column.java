/*
 * Holds one table column as an immutable value: its name, logical type, length and primary-key
 * flag. Db2 and Derby read these values to build CREATE TABLE and ALTER TABLE column text.
 */
package com.brirodor.server.database;

public class Column {
   private final String mName;
   private final int mLength;
   private final ColumnType mType;
   private final boolean mIsPK;

   /**
    * VARCHAR is rejected unless the length is positive. Every other type accepts any length,
    * including 0.
    */
   public Column(String name, ColumnType type, int length, boolean isPK) {
      if (type == ColumnType.VARCHAR && length <= 0) {
         throw new IllegalArgumentException(
               "column type GENERIC_STRING needs defined positive length");
      }
      mName = name;
      mType = type;
      mLength = length;
      mIsPK = isPK;
   }

   /**
    * Passes a length of 0, so calling this with VARCHAR always throws.
    */
   public Column(String name, ColumnType type, boolean isPK) {
      this(name, type, 0, isPK);
   }

   public String getName() {
      return mName;
   }

   public ColumnType getType() {
      return mType;
   }

   public int getLenth() {
      return mLength;
   }

   public boolean isPK() {
      return mIsPK;
   }

   @Override
   public String toString() {
      return mName;
   }
}
