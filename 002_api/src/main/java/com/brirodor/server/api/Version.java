/*
 * Declares a public class that has no fields, methods or explicit constructors.
 */
package com.brirodor.server.api;

public class Version {
}
