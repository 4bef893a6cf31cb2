/*
 * Abstract Binder-based callback type that KnoxManager.registerCallback and AppPolicy.applyPolicy
 * accept; its constructor throws a RuntimeException.
 */
package com.b.a.knox;

public abstract class ResultCallback extends IEnterpriseService.Stub {

    public ResultCallback() {
    	throw new RuntimeException("Stub!");
    }

}
