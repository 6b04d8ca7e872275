/*
 * Turns a handler class name into its URL name by dropping the package prefix and rewriting the
 * suffix.
 */
package com.brirodor.server.gui.web.core;

public class WebUtil
{
	public static String class2page( String aHandlerName )
	{
		String vClassName = aHandlerName.substring( aHandlerName.lastIndexOf( "." ) + 1 );
		// replaceAll replaces every match, not just the suffix: "a.b.StatusPage" gives
		// "Status.page". With no dot, lastIndexOf returns -1, so the whole name is kept.
		return vClassName.replaceAll( "Page", ".page" );
	}

	public static String class2json( String aHandlerName )
	{
		String vClassName = aHandlerName.substring( aHandlerName.lastIndexOf( "." ) + 1 );
		return vClassName.replaceAll( "Json", ".json" );
	}
}
