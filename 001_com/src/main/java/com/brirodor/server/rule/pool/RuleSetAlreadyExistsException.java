/*
 * Checked exception; the handler lists such rule sets as ignored.
 */
package com.brirodor.server.rule.pool;

@SuppressWarnings("serial")
public class RuleSetAlreadyExistsException extends Exception
{
	RuleSetAlreadyExistsException(String aErr)
	{
		super(aErr);
	}
}
