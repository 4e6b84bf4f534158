/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

/** What kind of server this is. */
public class StateInfo {
    private final boolean appliance;

    StateInfo(boolean appliance) {
        this.appliance = appliance;
    }

    public boolean isAppliance() {
        return appliance;
    }
}
