/*
 * Marker type for pooled providers, each of which must be terminatable.
 */
package com.brirodor.server.provider;

import com.elsatra.terminatable.Terminatable;

public interface Provider extends Terminatable {
}
