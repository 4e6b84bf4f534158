/*
 * Routes permission checks through a PermissionCache and, on a miss, into an Authorizer loaded by
 * class name, with every piece held in static fields. CallInitialize must run first: it captures
 * the current Context, creates the Authorizer and builds the cache that all the other callables
 * read. CheckPermission walks each permission bit set in a flag mask and asks the cache; if the
 * cache has no answer, it runs CallIsAllowed through the Context with a time limit. CallIsAllowed
 * stores any non-null result in the cache. GetStats, ResetStats and ClearCache read or reset the
 * shared cache.
 */
package com.tibco.tibems.tibemsd.internal.security;

import com.tibco.tibems.tibemsd.internal.Context;
import com.tibco.tibems.tibemsd.internal.LogOutputStream;
import com.tibco.tibems.tibemsd.internal.SandboxContext;
import com.tibco.tibems.tibemsd.internal.Tibemsd;
import com.tibco.tibems.tibemsd.security.Action;
import com.tibco.tibems.tibemsd.security.AuthorizationResult;
import com.tibco.tibems.tibemsd.security.Authorizer;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Encapsulating class for dealing with user-defined authorization
 * code. Exports a simple static interface used solely to proxy calls
 * into/out of the Authorizer.
 */
class PermissionManager {
  /**
   * Starting value of reinvoke_timeout, passed to context.invoke as its timeout argument.
   */
  final static int DEFAULT_TIMEOUT = 500;

  /* package */ static Authorizer customAuth;
  /**
   * Null until CallInitialize runs, so every callable that touches it depends on that call coming
   * first.
   */
  static PermissionCache cache;
  static Context context;

  /**
   * Copies the cache counters into fields that the caller reads after call returns.
   */
  public static class GetStats implements Callable<Void> {
    long size;
    long hits;
    long misses;
    long staleHits;

    public Void call() throws Exception {
      size = cache.getSize();
      hits = cache.getHits();
      misses = cache.getMisses();
      staleHits = cache.getStaleHits();
      return null;
    }
  }

  public static class ResetStats implements Callable<Void> {
    public Void call() throws Exception {
      cache.resetStats();
      return null;
    }
  }

  public static class ClearCache implements Callable<Void> {
    public Void call() throws Exception {
      cache.clear();
      return null;
    }
  }

  /**
   * Maps each bit of an action flag mask to one Action.Type; a bit not listed here, such as 0x8,
   * matches no entry and is skipped.
   */
  private enum PermissionFlag {
    SEND_PERM(0x1, Action.Type.QUEUE_SEND),
    RECEIVE_PERM(0x2, Action.Type.QUEUE_RECEIVE),
    BROWSE_PERM(0x4, Action.Type.QUEUE_BROWSE),
    PUBLISH_PERM(0x10, Action.Type.TOPIC_PUBLISH),
    SUBSCRIBE_PERM(0x20, Action.Type.TOPIC_SUBSCRIBE),
    DURABLE_PERM(0x40, Action.Type.TOPIC_DURABLE),
    USE_DURABLE_PERM(0x80, Action.Type.TOPIC_USE_DURABLE);

    int mask;
    Action.Type type;

    PermissionFlag(int mask, Action.Type t) {
      this.mask = mask;
      this.type = t;
    }
  };

  /**
   * The declaration order sets the order in which CheckPermission tests the flags.
   */
  static final PermissionFlag[] permissionFlags = PermissionFlag.values();

  private PermissionManager() {}

  private static class CallIsAllowed implements Callable<Void> {
    String userName;
    Action action;
    AuthorizationResult return_value;

    CallIsAllowed(String userName, Action action) {
      this.userName = userName;
      this.action = action;
    }

    public Void call() throws Exception {
      // A null result is not cached, so the next check for the same action calls the Authorizer
      // again.
      return_value = customAuth.isAllowed(userName, action);
      if (return_value != null) {
        cache.put(userName, action, return_value);
      }

      return null;
    }
  }

  /* package */ static class CheckPermission implements Callable<Void> {
    String userName;
    String destination;
    long actionFlags;
    long reinvoke_timeout = DEFAULT_TIMEOUT;

    boolean answer_valid;
    boolean answer;

    /**
     * Sets answer_valid only when at least one set flag got a non-null result; with actionFlags 0
     * both stay false. For example, with 0x3, a cached denial for send followed by a grant for
     * receive leaves answer_valid and answer both true.
     */
    public Void call() throws InterruptedException, TimeoutException, Exception {
      answer_valid = false;
      answer = false;

      for (PermissionFlag permissionFlag : permissionFlags) {
        if ((permissionFlag.mask & actionFlags) != 0) {
          // action flag is set
          SimpleAction sa = new SimpleAction(destination, permissionFlag.type);
          AuthorizationResult result = cache.isAllowed(userName, sa);
          if (result == null) {
            // not in cache - call customer's Authorizer
            CallIsAllowed lca = new CallIsAllowed(userName, sa);
            try {
              // The Authorizer's result comes back through lca's field, not through invoke's
              // return value.
              context.invoke(lca, (int) reinvoke_timeout);
            } catch (RejectedExecutionException e) {
              // No available threads, resource pressure let the client know
              Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
                  customAuth.getClass().getCanonicalName() + " not called, because all " +
                  SandboxContext.currentContext().getMaximumPoolSize() + " threads are busy."
              );
              // Rethrown after logging so the caller sees the failure; answer_valid stays false.
              throw e;
            } catch (TimeoutException e) {
              // Timed out, let the client know
              Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
                  customAuth.getClass().getCanonicalName() + " timed out, leaving " +
                  SandboxContext.currentContext().getActiveCount() + " of " +
                  SandboxContext.currentContext().getPoolSize() + " threads busy."
              );
              throw e;
            }

            result = lca.return_value;
          }

          // a non-null result means that permission was not just pre-emptively
          // denied
          if (result != null) {
            answer_valid = true;
            // Because of the OR, a later denial can never undo an earlier grant.
            answer = answer || result.isAllowed();

            // As soon as an allowed permission is found, we're finished.
            if (answer) {
              break;
            }
          }
        }
      }

      return null;
    }
  }

  static class CallInitialize implements Callable<Void> {
    String authClassName;

    public Void call() throws Exception {
      // This Context is the one CheckPermission later uses to invoke the Authorizer.
      context = Context.currentContext();
      customAuth = (Authorizer) context.loadClass(authClassName).newInstance();
      cache = new PermissionCache();
      return null;
    }
  }
}
