/*
 * Walks a tenant tree depth first and applies a callback to every node, the parent before its
 * children in list order.
 */
package com.brirodor.server.multitenancy;

import java.util.List;

public class TenantUtils {


	private TenantUtils() {
	}
	
	/**
	 * A null tenant does nothing; an ExecutionException thrown by p stops the remaining visits.
	 */
	public static void processOnAllTenants(Tenant t, Process p) throws ExecutionException {
		if (t != null) {
			p.execute(t);
			List<Tenant> tenants = t.getTenants();
			if (tenants != null) {
				for (Tenant c : tenants) {
					processOnAllTenants(c, p);
				}
			}
		}
	}
	
	public static interface Process {
		public void execute(Tenant t) throws ExecutionException;
	}
	
	public static class ExecutionException extends RuntimeException {
		ExecutionException(String message) {
			super(message);
		}
		ExecutionException(Throwable cause) {
			super(cause);
		}
	}
	
}
