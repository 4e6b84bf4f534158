/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

/** The server's fault-tolerance state; bit 4 marks the active server. */
public class State {
    private final int state;

    State(int state) {
        this.state = state;
    }

    public int get() {
        return state;
    }

    @Override
    public String toString() {
        return (state & 4) == 4 ? "active" : "standby";
    }
}
