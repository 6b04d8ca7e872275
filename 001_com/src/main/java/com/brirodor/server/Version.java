/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.brirodor.server;

public class Version {}
