/*
 * Management interface for the permission cache's size and hit statistics.
 */
package com.tibco.tibems.tibemsd.internal.security;

public interface PermissionCacheMBean {
  public void resetStats();

  public long getSize();
  public long getHits();
  public long getMisses();
  public long getStaleHits();
}
