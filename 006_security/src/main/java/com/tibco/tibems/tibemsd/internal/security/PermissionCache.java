package com.tibco.tibems.tibemsd.internal.security;

import com.tibco.tibems.tibemsd.internal.Tibemsd;
import com.tibco.tibems.tibemsd.internal.security.token.Token;
import com.tibco.tibems.tibemsd.security.Action;
import com.tibco.tibems.tibemsd.security.AuthorizationResult;
import com.tibco.tibems.tibemsd.security.Authorizer;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * A cache to reduce the number of calls made into untrusted,
 * user-defined authorization routines.
 *
 * Positive and negative responses are cached on a per-destination,
 * per-user, per-action basis. Wildcard resolution of destinations
 * names is handled with a trie.
 *
 * Actions in the cache are time-limited so they do not grow indefinitely.
 */
class PermissionCache implements Authorizer, PermissionCacheMBean {
  /**
   * Timer task that removes its leaf under the write lock once the entry's timeout passes.
   * collectTokenNode cancels the task and decrements node_count when the node is removed.
   */
  class NodeCollector extends GranularTimer.Task implements
      TokenNode.GarbageCollector {
    TokenNode node;

    public void run() {
      if (node != null) {
        writeLock();
        try {
          node.remove();
        } finally {
          writeUnlock();
        }
      }
    }

    public void collectTokenNode(TokenNode node) {
      cancel();
      node_count.decrementAndGet();
    }
  }

  GranularTimer timer;
  private TokenNode positiveCache, negativeCache;
  AtomicLong node_count;
  AtomicLong hit_count;
  AtomicLong stale_hit_count;
  AtomicLong miss_count;

  private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock(false);

  private void readLock() { rw.readLock().lock(); }
  private void readUnlock() { rw.readLock().unlock(); }
  private void writeLock() { rw.writeLock().lock(); }
  private void writeUnlock() { rw.writeLock().unlock(); }

  PermissionCache() {
    super();
    clear();
    resetStats();

    // Register as an MBean
    if (Tibemsd.getProperty("ems.monitor") != null) {
      try {
        ManagementFactory.getPlatformMBeanServer().registerMBean(this,
            new ObjectName(
              "com.tibco.tibems.tibemsd.internal.security:type=PermissionCache"));
      } catch (JMException e) {
        e.printStackTrace();
        // No working statistics for you
      } catch (NullPointerException e) {
        // No working statistics for you
        e.printStackTrace();
      }

    }
  }

  public void put(String username, Action action, AuthorizationResult value) {
    // Consult action, value for permission scope and timeout values
    long goal = value.getTimeout(TimeUnit.MILLISECONDS);
    // A zero or negative timeout is not cached.
    if (goal <= 0) {
      // Don't bother caching, result is expired.
      return;
    }

    String destination;
    // Use the result's scope if it covers the requested destination
    if (value.getDestination() != null &&
        value.appliesTo(action.getDestination())) {
      destination = value.getDestination();
    } else {
      destination = action.getDestination();
    }

    Action.Type[] types;
    if (value.getTypes() == null) {
      types = new Action.Type[]{action.getType()};
    } else {
      types = value.getTypes();
    }

    writeLock();
    try {
      // Only one tree is updated per put: positive for grants, negative for denials.
      TokenNode[] toCheck = { value.isAllowed() ? positiveCache : negativeCache };
      GranularTimer.Task gc;
      for (TokenNode cache : toCheck) {
        for (Action.Type type : types) {
          // Parse destination, username
          Token[] chain = Token.parse(destination, username, type, true);

          // Insert reference into tree
          gc = null;
          // A Long.MAX_VALUE timeout means no expiry: no collector, so the entry stays until
          // clear().
          if (goal != Long.MAX_VALUE) {
            gc = new NodeCollector();
          }
          node_count.incrementAndGet();
          TokenNode leaf = cache.putNode(chain, (TokenNode.GarbageCollector)gc);

          if (gc != null) {
            ((NodeCollector)gc).node = leaf;
            // Scheduled while the write lock is held. The collector also needs that lock, so it
            // cannot remove the leaf before put finishes.
            timer.schedule(gc, goal);
          }
        }
      }
    } finally {
      writeUnlock();
    }
  }

  private boolean tryCache(Token[] toCheck, boolean usePositive) {
    boolean value = false;
    long now = System.currentTimeMillis();

    readLock();
    try {
      TokenNode leaf;
      TokenNode cache = usePositive ? positiveCache : negativeCache;
      leaf = cache.matches(toCheck);
      // Timer ticks are 200 ms apart, so an expired leaf can still be in the tree. It is removed
      // here and the lookup repeated, so an expired result is never returned.
      while (leaf != null &&
          leaf.getGc() != null &&
          (((NodeCollector)leaf.getGc()).getFireTime() < now)) {
        // Found something that should be removed as soon as possible.
        // Mark that we hit a stale point and free that memory
        stale_hit_count.incrementAndGet();
        // A read lock cannot be upgraded to the write lock, so it is released first. The tree may
        // change in between, which is why matches is called again.
        readUnlock();
        try {
          writeLock();
          try {
            leaf.remove();
          } finally {
            writeUnlock();
          }
        } finally {
          readLock();
        }
        leaf = cache.matches(toCheck);
      }

      value = leaf != null;
    } finally {
      readUnlock();
    }

    return value;
  }

  /**
   * The positive cache is checked first, so a cached grant wins over a cached denial. Returns null
   * on a miss.
   */
  public AuthorizationResult isAllowed(String name, Action action) {
    // Look up the action's destination, user and type in both caches
    AuthorizationResult result = null;
    Token[] token = Token.parse(action.getDestination(), name,
        action.getType());

    if (tryCache(token, true)) {
      result = AuthorizationResult.grantNow();
    } else if (tryCache(token, false)) {
      result = AuthorizationResult.denyNow();
    }

    // Gather statistics for saved invocations
    if (result == null) {
      miss_count.incrementAndGet();
    } else {
      hit_count.incrementAndGet();
    }

    return result;
  }

  public void clear() {
    writeLock();
    try {
      if (timer != null) {
        timer.cancel();
      }
      // The old timer is cancelled, so pending collectors are dropped along with the old trees and
      // the count restarts at zero.
      timer = new GranularTimer(200, TimeUnit.MILLISECONDS,
          "PermissionCacheGC", true);
      positiveCache = new TokenNode(null, null, null);
      negativeCache = new TokenNode(null, null, null);
      node_count = new AtomicLong(0);
    } finally {
      writeUnlock();
    }
  }

  public void resetStats() {
    hit_count = new AtomicLong(0);
    miss_count = new AtomicLong(0);
    stale_hit_count = new AtomicLong(0);
  }

  public long getSize() {
    return node_count.get();
  }

  public long getHits() {
    return hit_count.get();
  }

  public long getMisses() {
    return miss_count.get();
  }

  public long getStaleHits() {
    return stale_hit_count.get();
  }

  // Checks that the node count matches the nodes found in both trees
  void validate() throws Exception {
    long sum = 0;

    readLock();
    try {
      sum += negativeCache.validate(null);
      sum += positiveCache.validate(null);
      if (sum != node_count.get()) {
        throw new Exception("Validation error: node_count is " +
            node_count + ", sum is " + sum);
      }
    } finally {
      readUnlock();
    }
  }

  void dumpCache(PrintStream ps, TokenNode cache, String cacheName) {
    ps.println("============== " + cacheName + " ==============");
    cache.dump(ps, "");
  }

  void dump(PrintStream ps) {
    readLock();
    try {
      dumpCache(ps, negativeCache, "Negative");
      dumpCache(ps, positiveCache, "Positive");
    } finally {
      readUnlock();
    }
  }
}
