package com.tibco.tibems.tibemsd.internal.security;

import com.tibco.tibems.tibemsd.internal.LogOutputStream;
import com.tibco.tibems.tibemsd.internal.Tibemsd;
import com.tibco.tibems.tibemsd.internal.TimeoutHandler;
import com.tibco.tibems.tibemsd.security.ConnectionAttributes;
import com.tibco.tibems.tibemsd.security.ConnectionInfoCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * JAASAuthentication implements javax.security.auth.callback.CallbackHandler
 * to support JAAS Authentication on EMS.
 * 
 */
class JAASAuthentication implements CallbackHandler {

    /**
     * The application name used to look up the JAAS configuration entry.
     */
    private final static String JAAS_CONFIGURATION = "EMSUserAuthentication";

    /**
     * username used for JAAS authentication.
     */
    String username = null;

    /**
     * password used for JAAS authentication.
     */
    String password = null;
    
    /**
     * InetAddress used for JAAS authentication.
     */
    InetAddress inetAddress = null;

    /**
     * Client Type used for JAAS authentication.
     */
    ConnectionAttributes.Type type = null;
    
    /**
     * SSL Connection used for JAAS authentication.
     */
    boolean isSSL = false;

    /**
     * Client X509Data used for JAAS authentication.
     */
    byte[] x509Data = null;

    /**
     * LoginContext used for JAAS authentication.
     * <p>
     * <i>(Created by the call to authenticateUser)</i>
     * </p>
     */
    private LoginContext lc = null;

    /**
     * Class to hold client's connection attributes.
     */
    class ClientConnectionAttributes implements Principal, ConnectionAttributes {
	
	/**
         * username being used.
         */
	String username = null;

	/**
         * client inet address being used.
         */
        InetAddress inetAddress = null;

	/**
         * ssl enabled.
         */
        boolean ssl = false;

	/**
         * x509 data used.
         */
	byte[] x509 = null;

	/**
	 * Client Type.
	 */
	ConnectionAttributes.Type type = null;

	/**
	 * Supported constructor.
	 * 
	 * @param username
	 *            the user name used to authenticate to this messages server
	 * @param inetAddress
	 *            the client inet address used to authenticate to this
	 *            messages server
	 * @param type
	 *            the client connection type to this messages server
	 */
	ClientConnectionAttributes(String username,
	    InetAddress inetAddress,
	    boolean ssl,
	    byte[] x509,
	    ConnectionAttributes.Type type) {
            // The x509 array is kept as passed in, and getX509Data returns that same array.
            this.username = username;
	    this.inetAddress = inetAddress;
	    this.ssl = ssl;
	    this.x509 = x509;
	    this.type = type;
	}

        /**
         * @return InetAddress, the client host InetAddress.
         */
        public InetAddress getInetAddress() {
            return inetAddress;
        }   

        /**
         * @return boolean, the client access mode.
         */
        public boolean isSSL() {
            return ssl;
        }

        /**
         * @return byte[], the client's X509Data.
         */
        public byte[] getX509Data() {
            return x509;
        }

        /**
         * @return Type, the client type.
         */
	public ConnectionAttributes.Type getType() {
            return type;
	}

 	/**
         * @return String, the name associated with this object.
         */
     	public String getName() {
            return username;
	}
    }

    /**
     * Sets a JVM-wide property, so every JAAS use in the process reads this config file. It fails
     * if the file has no "EMSUserAuthentication" entry.
     */
    public static class Initialize implements Callable<Void> {
	public String config_file;

	public Void call()
	    throws Exception
	{
	    // Set JVM-wide location of config file
	    if (config_file != null)
		System.setProperty("java.security.auth.login.config",
		    config_file);

	    // Initialize JAAS
	    Configuration conf = Configuration.getConfiguration ();
	    if (conf == null)
		throw new Exception ("Unable to initialize JAAS " +
		    "configuration.");

	    // Re-reads the configuration so a changed file or property takes effect.
	    conf.refresh ();
	    AppConfigurationEntry[] acee = conf.getAppConfigurationEntry(
		JAAS_CONFIGURATION);
	    if (acee == null || acee.length < 1)
		throw new Exception ("No modules loaded from file.");

	    // Log the modules being used
	    Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
		"Login Modules Loaded:");
                
	    // Verify each module
	    for (AppConfigurationEntry a : acee) {
		// If loadClass cannot find a module, ClassNotFoundException leaves call(), so one missing
		// module fails the whole initialization.
		Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
		    a.getControlFlag() + "\t" + a.getLoginModuleName());

		// Verify module exists in classpath
		Thread.currentThread()
		    .getContextClassLoader()
		    .loadClass(a.getLoginModuleName());
	    }

	    return null;
	}
    }

    /**
     * The caller fills the input fields before call(). On return, result, state_obj and groups
     * hold the outcome, and groups is set only on success.
     */
    public static class Login implements Callable<Void>, TimeoutHandler {
	public String login_username = null;
	public String login_password = null;
	public byte[] ip_addr = null;
	public long conn_type = -1;
	public boolean isAdmin = true;
	public boolean isSSL = false;
	public byte[] ssl_cert = null;

	public boolean result = false;
	public Object state_obj = null;
	public Object groups = null;

	public JAASAuthentication state = new JAASAuthentication();
	
	public Void call()
	    throws Exception
	{
	    state.username = login_username;
	    state.password = login_password;
	    // An address that is not 4 or 16 bytes throws UnknownHostException before any login is
	    // tried.
	    state.inetAddress = InetAddress.getByAddress(ip_addr);
	    state.isSSL = isSSL;
	    state.x509Data = ssl_cert;
	    
	    // Set Connection Type
	    if (isAdmin) {
		state.type = ConnectionAttributes.Type.ADMIN;
	    } else {
		// A conn_type outside 0 to 4 leaves type null, which convertType later reports as CLIENT.
		switch ((int)conn_type) {
		// client and bridge connections
		case 0:
		case 1:
		case 2:
		    state.type = ConnectionAttributes.Type.CLIENT;
		    break;
		    
		case 3:
		    state.type = ConnectionAttributes.Type.ROUTE;
		    break;
		    
		case 4:
		    state.type = ConnectionAttributes.Type.FT;
		    break;
		}
	    }

	    // Save state
	    state_obj = state;
	    
	    // login the user
	    List<String> my_groups = new ArrayList<String>();
	    // The groups list is filled only when login succeeds.
	    result = state.authenticateUser (my_groups);

	    // Convert to serializable array
	    if (result) {
		groups = my_groups.toArray().clone();
	    }
	    
	    return null;
	}
	
	/**
	 * If the login succeeded but the caller gave up waiting, the context is logged out so the
	 * subject is not left logged in.
	 */
	public void timeout() {
	    if (result) {
		state.logoutUser();
	    }
	}
    }
    
    public static class Logout implements Callable<Void> {
	public Object state_obj;

	public Void call() {
	    // state_obj must be the JAASAuthentication saved by Login. Any other type throws
	    // ClassCastException.
	    JAASAuthentication state = (JAASAuthentication)state_obj;
	    state.logoutUser();
	    return null;
	}
    }
    
    /**
     * @param type
     *            Type, the connection Type enum
     * @return ConnectionInfoCallback.Type, the matching callback connection Type
     */
    private ConnectionInfoCallback.Type convertType(ConnectionAttributes.Type type) {
        // A null or unlisted type maps to CLIENT.
        if (type == ConnectionAttributes.Type.CLIENT)
            return ConnectionInfoCallback.Type.CLIENT;
        else if (type == ConnectionAttributes.Type.ADMIN)
            return ConnectionInfoCallback.Type.ADMIN;
        else if (type == ConnectionAttributes.Type.FT)
             return ConnectionInfoCallback.Type.FT;
        else if (type == ConnectionAttributes.Type.ROUTE)
            return ConnectionInfoCallback.Type.ROUTE;
        else // default to client
            return ConnectionInfoCallback.Type.CLIENT;
    }

  /**
   * Callback during authentication that returns info about the
   * attempt being made.
   *
   * @param callbacks Callback[] describing the information requested.
   */
    public void handle(Callback[] callbacks)
            throws IOException, UnsupportedCallbackException {
        // Any callback outside the three handled types aborts the whole batch. Callbacks earlier
        // in the array have already been filled.
        for (int i = 0; i < callbacks.length; i++) {
	    if (callbacks[i] instanceof NameCallback) {
                NameCallback nc = (NameCallback) callbacks[i];
                nc.setName(username);

            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback) callbacks[i];
                // With a null password the PasswordCallback is left unset, so its getPassword
                // returns null.
                if (password != null) {
                    pc.setPassword(password.toCharArray());
                }

            } else if (callbacks[i] instanceof ConnectionInfoCallback) {
                ConnectionInfoCallback ci = (ConnectionInfoCallback) callbacks[i];
                ci.setInetAddress(inetAddress);
		ci.setType(convertType(type));
		ci.setSSL(isSSL);
		ci.setX509Data(x509Data);

            } else {
                throw new UnsupportedCallbackException(callbacks[i], 
			    "Unrecognized Callback");

            } 
        }
    }
    
   /**
     * *******************************************************
     * Returns the list of group names stored in the subject
     * @param subject the instance of Subject
     * @param groups the list 
     *******************************************************
     */
    private void getGroups(Subject subject, List<String> groups) {
	// Returns silently on null or empty input. Only Group principals are reported, each name once.
	// The connection-attributes principal is not a Group, so it is never listed.
	if (subject == null) {
	    return;
	}
	if (groups == null) {
	    return;
	}
	Set<Principal> principals = subject.getPrincipals();
	if (principals == null) {
	    return;
	}
	if (principals.size() == 0) {
	    return;
	}
	Iterator<Principal> it = principals.iterator();
	while (it.hasNext()) {
	    Principal p = it.next();
	    if (p instanceof Group) {
		String group = p.getName();
		if (!groups.contains(group)) {
		    groups.add(group);
		    if (Tibemsd.isTracing(LogOutputStream.TraceItem.TR_JAAS)) {
			Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS)
			    .println("User is a member of group " 
				+ group + ".");
		    }
		}
	    }
	}
    }

   /**
     * *******************************************************
     * create the LoginContext instance associated with the given 
     * user attempting to login.
     *
     * @return the LoginContext instance to be used for authentication, or null
     * if the process fails.
     * <i>(Note: If null is returned, the specific reason will be noted on the
     * JAAS trace log)</i>
     * 
     *******************************************************
     */
    private LoginContext createLoginContext() {
	Subject sub = new Subject();
	ConnectionAttributes clientAttributes = new
	    ClientConnectionAttributes(username, inetAddress, isSSL, x509Data, 
	    type);
	// The subject carries the connection attributes as a principal, so login modules can read them
	// from the subject as well as from ConnectionInfoCallback.
	sub.getPrincipals().add(clientAttributes);
	
	// attempt to load the JAAS_CONFIGURATION
	LoginContext lc = null;
	try {
	    lc = new LoginContext(JAAS_CONFIGURATION, sub, this);
	} catch(LoginException e) {
	    if (Tibemsd.isTracing(LogOutputStream.TraceItem.TR_JAAS)) {
		Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
		    "Cannot create LoginContext. ");
		e.printStackTrace(Tibemsd.logStream(
		    LogOutputStream.TraceItem.TR_JAAS));
	    }
	    return null;
	} catch(SecurityException se) {
	    if (Tibemsd.isTracing(LogOutputStream.TraceItem.TR_JAAS)) {
		Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
		    "Cannot create LoginContext. ");
		se.printStackTrace(Tibemsd.logStream(
		    LogOutputStream.TraceItem.TR_JAAS));
	    }
	    return null;
	}

	return lc;
    }

   /**
    * Authenticate the user by using the configured LoginModules.
    *
    * @return a boolean, 'true' if the authentication succeeded, or 'false' if
    * it failed.
    * <i>Note: If false is returned, the specific reason will be noted on the
    * JAAS trace log.</i>
    *
    */
    public boolean authenticateUser(List<String> groups) {
	// Initialize context
	lc = createLoginContext();
	// The context is kept in a field so logoutUser ends this same login. A later authenticateUser
	// replaces it.
	if (lc == null)
	    return false;

	// Try to authenticate
	try {
	    // Any exception here, runtime ones included, is reported as a failed authentication.
	    lc.login();
	    getGroups(lc.getSubject(), groups);
	    return true;
	} catch (Exception e) {
	    if (Tibemsd.isTracing(LogOutputStream.TraceItem.TR_JAAS)) {
		Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println(
		    "Authentication failed.");
		// Log the exception chain only when there is a cause
		if (e.getCause() != null) {
		    Throwable t = e;
		    while (t != null) {
			Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS).println
			    (t.toString());
			t = t.getCause();
		    }
		}
	    }
	    return false;
	}
    }

   /**
    * *******************************************************
    * Logout the LoginContext instance associated with the user
    * that successfully logged-in.
    *
    *******************************************************
    */
    public void logoutUser() {
	if (Tibemsd.isTracing(LogOutputStream.TraceItem.TR_JAAS))
	    Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS)
		.println("JAAS: Logging out user: " + username);
	
	// logout the user
	try {
	    // lc is null when authenticateUser was never called or the context could not be built.
	    // Logout then only traces.
	    if (lc != null) {
		lc.logout();
	    }
	} catch (LoginException e) {
	    if (Tibemsd.isTracing(LogOutputStream.TraceItem.TR_JAAS)) {
		Tibemsd.logStream(LogOutputStream.TraceItem.TR_JAAS)
		    .println("Logout Failed:");
		e.printStackTrace(Tibemsd.logStream(
		    LogOutputStream.TraceItem.TR_JAAS));
	    }
	}
    }
}
