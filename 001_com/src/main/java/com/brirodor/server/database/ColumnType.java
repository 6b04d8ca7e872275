/*
 * Logical column types, each paired with its java.sql.Types code. VARCHAR_4000 and VARCHAR share
 * one code.
 */
package com.brirodor.server.database;

import java.sql.Types;

public enum ColumnType {
   VARCHAR_4000(Types.VARCHAR),
   VARCHAR(Types.VARCHAR),
   CLOB(Types.CLOB),
   NUMERIC(Types.BIGINT),
   TIMESTAMP(Types.TIMESTAMP);

   private final int mSqlType;

   ColumnType(int sqlType) {
      mSqlType = sqlType;
   }

   public int getSqlType() {
      return mSqlType;
   }
}
