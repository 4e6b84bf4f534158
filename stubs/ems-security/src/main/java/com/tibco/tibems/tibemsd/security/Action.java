/*
 * Stand-in for the EMS server security API (com.tibco.tibems.tibemsd.security), which can't be had:
 * only what this project's callers use.
 */
package com.tibco.tibems.tibemsd.security;

/**
 * What is being authorized: a destination and an operation on it.
 */
public interface Action {

    enum Type {
        QUEUE_SEND, QUEUE_RECEIVE, QUEUE_BROWSE, TOPIC_PUBLISH, TOPIC_SUBSCRIBE, TOPIC_DURABLE, TOPIC_USE_DURABLE
    }

    String getDestination();

    Type getType();
}
