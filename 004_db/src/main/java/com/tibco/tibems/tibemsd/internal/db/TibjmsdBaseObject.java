package com.tibco.tibems.tibemsd.internal.db;

/**
 * Base object for persistent classes
 */
public class TibjmsdBaseObject {
}
