/*
 * Exposes the single call r.a().m().a(true) as the static enable().
 */
package com.cynovia.commercial.sales.cvp.serviceapi.push;

import com.urbanairship.r;

public final class PushEnabler {
	public static void enable() {
		r.a().m().a(true);
	}
}
