/*
 * Builds and parses table names of the form TRX_[fix_]YYYY_MM_DD, or TRX_fix for a single table
 * ("mono"). Also runs queries that return the first column of the first row, closing each
 * Statement or ResultSet they open.
 */
package com.brirodor.server.database;

import com.elsatra.FormatedDate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseUtils {
   public static final String TABLE_PRE = "TRX_";
   static final String DEFAULT_TABLE_NAMEFIX = "TABLE";
   /**
    * Group 1 is an optional word ending in underscore; because \w also matches underscores, fixes
    * containing them still match. For "TRX_ORDERS_" followed by a date, group 2 is the date's
    * digits with underscores.
    */
   private static final Pattern PATTERN_TRX_YYYY_MM_DD =
         Pattern.compile("TRX\\_(\\w+\\_)?(\\d{4}\\_\\d{2}\\_\\d{2})");

   /**
    * Names that don't match, such as "TRX_TABLE", give null. Underscores become hyphens before
    * parsing, and a ParseException is wrapped unchecked.
    */
   public static FormatedDate getTableDate(String tableName) {
      Matcher matcher = PATTERN_TRX_YYYY_MM_DD.matcher(tableName);

      if (!matcher.matches())
         return null;

      String date = matcher.group(2);

      try {
         return new FormatedDate(date.replace('_', '-'));
      } catch (ParseException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Daily name with no fix.
    */
   public static String getTableName(FormatedDate date) {
      return getTableName(date, null, false);
   }

   public static String getTableName(Date date, String fix) {
      return getTableName(date, fix, false);
   }

   /**
    * Mono ignores the date, and a null fix gives "TRX_TABLE". Otherwise the date is formatted by
    * FormatedDate with hyphens turned into underscores. A fix of "ORDERS" gives "TRX_ORDERS_" plus
    * the date; a null fix drops that segment.
    */
   public static String getTableName(Date date, String fix, boolean mono) {
      if (mono)
         return TABLE_PRE + (fix == null ? DEFAULT_TABLE_NAMEFIX : fix);

      return TABLE_PRE
            + (fix != null ? fix + '_' : "")
            + FormatedDate.format(date).replace('-', '_');
   }

   public static String getOneTableName(String fix) {
      return TABLE_PRE + (fix == null ? DEFAULT_TABLE_NAMEFIX : fix);
   }

   /**
    * Same layout as getTableName, with the literal YYYY_MM_DD in place of a date.
    */
   public static String getTableNameTemplate(String fix, boolean mono) {
      if (mono)
         return TABLE_PRE + (fix == null ? DEFAULT_TABLE_NAMEFIX : fix);

      return TABLE_PRE
            + (fix != null ? fix + '_' : "")
            + "YYYY_MM_DD";
   }

   /**
    * The finally block closes the statement even when the query throws.
    */
   public static String queryString(Connection con, String query)
         throws SQLException {
      Statement stmt = con.createStatement();
      try {
         return queryString(stmt, query);
      } finally {
         stmt.close();
      }
   }

   /**
    * An empty result gives null, the same as a SQL NULL in the first column.
    */
   public static String queryString(Statement stmt, String query)
         throws SQLException {
      ResultSet rs = stmt.executeQuery(query);
      try {
         if (rs.next())
            return rs.getString(1);
      } finally {
         rs.close();
      }
      return null;
   }

   public static long queryLong(Connection con, String query)
         throws SQLException {
      Statement stmt = con.createStatement();
      try {
         return queryLong(stmt, query);
      } finally {
         stmt.close();
      }
   }

   /**
    * An empty result gives 0, as does a SQL NULL, so neither can be told apart from a real 0.
    */
   public static long queryLong(Statement stmt, String query)
         throws SQLException {
      ResultSet rs = stmt.executeQuery(query);
      try {
         if (rs.next())
            return rs.getLong(1);
      } finally {
         rs.close();
      }
      return 0;
   }
}
