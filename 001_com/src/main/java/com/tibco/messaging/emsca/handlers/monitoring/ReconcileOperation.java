/*
 * Names the reconcile operations the status reconciler supports. Each constant is paired with a
 * flag saying whether it accepts a filter: consumers and server do not, and every other constant
 * does.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

// list of all reconcile operations supported by the status reconciler
public enum ReconcileOperation {

    topics(true),
    queues(true),
    durables(true),
    connections(true),
    routes(true),
    consumers(false),
    subscriptions(true),
    producers(true),
    channels(true),
    cmlisteners(true),
    cmledgers(true),
    stores(true),
    transactions(true),
    server(false);

    /**
     * Fixed per constant through the constructor and read through canBeFiltered().
     */
    private boolean canBeFiltered;

    ReconcileOperation(boolean canBeFiltered) {
        this.canBeFiltered = canBeFiltered;
    }

    public boolean canBeFiltered() {
        return canBeFiltered;
    }
}
