/*
 * Annotation retained at runtime and carrying a single string value, so code can read it from a
 * class through reflection while the program runs.
 */
package com.brirodor.server.service.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//===============================================================================================================================

@Retention(RetentionPolicy.RUNTIME)
public @interface Version
{
  String value();

}; // Version

//===============================================================================================================================
