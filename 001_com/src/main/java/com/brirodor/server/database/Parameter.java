/*
 * One stored-procedure argument with a fixed direction and SQL type; executeCallableUpdate
 * overwrites value for output parameters.
 */
package com.brirodor.server.database;

public class Parameter
{
	public Object       value;
	public final DbDirection direction;
	public final ColumnType  type;

	public Parameter( DbDirection direction, ColumnType type)
	{
		super();
		this.direction = direction;
		this.type = type;
	}
}
