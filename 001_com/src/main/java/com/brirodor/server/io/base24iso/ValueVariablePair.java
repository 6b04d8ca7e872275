/*
 * Splits a comma-separated setting into a fixed value (first element) and a transaction variable
 * name (second element); a missing element gives null for that part.
 */
package com.brirodor.server.io.base24iso;

import com.elsatra.common.SysTool;

class ValueVariablePair {

	final String value;
	final String variable;
	
	ValueVariablePair(String[] csv) {
		value = csv == null || csv.length <= 0 ? null : SysTool.trim2Null(csv[0]);
		variable = csv == null || csv.length <= 1 ? null : SysTool.trim2Null(csv[1]);
	}

	@Override
	public String toString() {
		if (value == null && variable == null) {
			return "";
		} else {
			return (value == null ? "" : value) + ", " + (variable == null ? "" : variable);
		}
	}
	
}
