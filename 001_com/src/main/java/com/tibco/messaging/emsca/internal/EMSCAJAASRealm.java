package com.tibco.messaging.emsca.internal;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.jaas.JAASUserPrincipal;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.server.UserIdentity;

/**
 * A JAAS realm that caches the role information of logged in users.
 */
public class EMSCAJAASRealm extends JAASLoginService {

    public static final String EMSCA_ROLE_GUEST = "emsca-guest";
    public static final String EMSCA_ROLE_ADMIN = "emsca-admin";
	
    private Set<String> guestRoles;
    private Set<String> adminRoles;
    private Set<String> allRoles;
    protected HashMap<String, RoleInfoRecord> roleInfo;
    protected ReentrantReadWriteLock lock;
    protected Timer timer;
    private CentralAdminServer server;
    
    public EMSCAJAASRealm( CentralAdminServer server )
    {
    	this.server = server;
    	init();
    }

    private void init()
    {
        guestRoles = server.getConfiguration().getGuestRoleNames();
        adminRoles = server.getConfiguration().getAdminRoleNames();
        // The union of guest and admin roles. A role named in both sets appears once.
        allRoles = new HashSet<String>();
        allRoles.addAll(guestRoles);
        allRoles.addAll(adminRoles);
    	roleInfo = new HashMap<String, RoleInfoRecord>();
    	lock = new ReentrantReadWriteLock();
        setIdentityService(new DefaultIdentityService());
        // A Timer created this way runs on a non-daemon thread that lives until the timer is
        // cancelled.
        timer = new Timer();

		// 1000 ms times 60 is 60,000 ms. The reaper first runs one minute after construction and
		// then every minute.
		final long minute = 1000L * 60L;
		timer.schedule(new RoleInfoReaper(this), minute, minute);
    }

    /**
     * @return The list of specified guest roles.
     */
    public String[] getGuestRoles() {
        return guestRoles.toArray(new String[guestRoles.size()]);
    }

    /**
     * @return The list of specified admin roles.
     */
    public String[] getAdminRoles() {
        return adminRoles.toArray(new String[adminRoles.size()]);
    }
    
    /**
     * @return All guest and admin roles.
     */
    public String[] getAllRoles() {
        return allRoles.toArray(new String[allRoles.size()]);
    }
    
    private UserIdentity doLogin(String username, Object credentials) {
		try {
			JAASCertificatePasswordCallbackHandler callbackHandler = new JAASCertificatePasswordCallbackHandler( server,
					username, credentials);
			Subject subject = new Subject();
			LoginContext loginContext = new LoginContext(_loginModuleName,
					subject, callbackHandler);
			INSTANCE.set(this); // Jetty's property-file login modules find their user store through it
			try {
				loginContext.login();
			} finally {
				INSTANCE.remove();
			}
			// The principal takes the name reported by the callback handler, which may differ from
			// the username passed in.
			JAASUserPrincipal userPrincipal = new JAASUserPrincipal(callbackHandler.getUserName(), subject, loginContext);
			subject.getPrincipals().add(userPrincipal);
			return _identityService.newUserIdentity(subject, userPrincipal, getGroups(subject));
		} catch (Throwable e) {
			if (e != null) {
				CentralAdminServer.logger.log(Level.WARNING, "Login Failed");
			} else {
				CentralAdminServer.logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
			return null;
		}
	}

	protected String[] getGroups(Subject subject) {
		String[] roleClassNames = getRoleClassNames();
		// LinkedHashSet keeps the first-seen order and drops duplicate group names found under
		// several role classes.
		Collection<String> groups = new LinkedHashSet<String>();

		try {
			// collect the names of the subject's principals of each role class
			for (String roleClassName : roleClassNames) {
				Class load_class = Thread.currentThread()
						.getContextClassLoader().loadClass(
								roleClassName);
				Set<Principal> rolesForType = subject.getPrincipals(load_class);
				for (Principal principal : rolesForType) {
					groups.add(principal.getName());
				}
			}
			return groups.toArray(new String[groups.size()]);
		}
		catch (ClassNotFoundException e) {
			// A configured role class that cannot be loaded fails the lookup with an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Login the credentials as we usually would but also cache the roles to avoid re-doing the same.
     */
    public UserIdentity login( String user, Object credentials, ServletRequest request )
    {
        // Authenticate against the login module.
    	UserIdentity p = doLogin(user, credentials);
        // Failed logins and null user names are returned without touching the role cache.
        if(( p == null )||( user == null )) {
            return p;
        }

        // If we have a valid user then check on the roles.
        lock.writeLock().lock();
        try {
            RoleInfoRecord record = roleInfo.get( user );
            if( record == null )
            {
                record = new RoleInfoRecord(p, this);
                roleInfo.put(user, record);
            }
            
            // If there are no role memberships set in the record then read them.
            if( !record.hasRoles() ) {
                record.setRealm(p, this);
            }
            
            // Stash the credentials in the record.
            record.setCredentials((String)credentials);
            
            record.bumpLastUsed();
        } catch (IOException ex) {
            String m = "Exception while encoding credentials, user ''{0}'' will be denied access.";
            m = MessageFormat.format(m, user);
            CentralAdminServer.logger.log(Level.SEVERE, m, ex);
            // An encoding failure denies the login even though authentication succeeded.
            p = null;
        } finally {
            lock.writeLock().unlock();
        }

        return p;
    }
    
    /**
     * @return The credential provider for the given user.
     */
    public CredentialProvider getCredentialProvider(String user) throws IOException {
        CredentialProvider retVal = null;
        // The write lock is needed because a missing record is inserted here, keyed by the user
        // name.
        lock.writeLock().lock();
        try {
            retVal = roleInfo.get( user );
            if( retVal == null )
            {
                retVal = new RoleInfoRecord(user);
                roleInfo.put(user, (RoleInfoRecord)retVal);
            }
        } finally {
            lock.writeLock().unlock();
        }

        return retVal;
    }

    /**
     * Removes the cached role info for a given user.
     */
    public void releaseUserRoleInfo( String user ) {
        lock.writeLock().lock();
        try {
            roleInfo.remove( user );
            CentralAdminServer.logger.finest("Removing role info for: "+ user );
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Determine if the given user is in the given role, using the cached role info.
     */
    public boolean isUserInRole( String user, String role )
    {
        lock.readLock().lock();
        try {
            RoleInfoRecord info = roleInfo.get( user );
            if( info == null )
            {
                // Role membership comes only from the cache. A user who never logged in here, or
                // whose record was released, is reported as not in any role.
                return false;
            }

            info.bumpLastUsed();
            return info.containsRole(role);
        } finally {
            lock.readLock().unlock();
        }
    }
}
