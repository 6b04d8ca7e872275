/*
 * Checked exception, thrown by start when the handler cannot be mounted.
 */
package com.brirodor.server.rule.pool;

@SuppressWarnings("serial")
public class RuleServiceException extends Exception
{
	RuleServiceException(String aErr)
	{
		super(aErr);
	}
}
