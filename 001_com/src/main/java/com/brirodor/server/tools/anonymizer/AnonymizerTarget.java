/*
 * Selects which part of each cache entry gets encoded.
 */
package com.brirodor.server.tools.anonymizer;

enum AnonymizerTarget {

  UNKNOWN,

  INDEX,

  FIELD

}
