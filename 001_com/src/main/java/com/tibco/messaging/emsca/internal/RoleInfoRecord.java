/*
 * Cached per-user entry that holds the realm roles a Jetty UserIdentity belongs to, credentials
 * stored in SecretCodec-mangled form, and a last-used time that RoleInfoReaper compares against
 * its timeout.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.util.SecretCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jetty.server.UserIdentity;

class RoleInfoRecord
  implements CredentialProvider 
{
    protected long lastUsed;
    protected ArrayList<String> roles = new ArrayList<String>();
    protected String user;
    private String credentials;
    private String certificateCredentials;

    public RoleInfoRecord(UserIdentity identity, EMSCAJAASRealm realm) {
	this.user = identity.getUserPrincipal().getName();
	setRealm(identity, realm);
	this.lastUsed = System.currentTimeMillis();
    }

    public RoleInfoRecord(String user) {
	this.user = user;
	this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Tests every role the realm knows with isUserInRole and appends each match; nothing is added
     * when identity or realm is null, and a later call appends again.
     */
    public void setRealm(UserIdentity identity, EMSCAJAASRealm realm) {
	if (identity != null && realm != null) {
	    for (String role : realm.getAllRoles()) {
		if (identity.isUserInRole(role, null)) {
		    this.roles.add(role);
		}
	    }
	}
    }

    public void setCredentials(String credentials) throws IOException {
	this.credentials = SecretCodec.mangle(credentials);
    }
    public void setCertificateCredentials(String credentials) throws IOException {
	this.certificateCredentials = SecretCodec.mangle(credentials);
    }

    /**
     * Returns the mangled value stored by setCredentials, not the string passed in; it is null
     * until a setter runs.
     */
    public String getCredentials() throws IOException {
	return credentials;
    }

    public String getCertificateCredentials() throws IOException {
	return certificateCredentials;
    }

    public boolean hasRoles() {
	return (this.roles.size() > 0);
    }

    /**
     * Exact, case-sensitive match by equals over the list.
     */
    public boolean containsRole(String role) {
	boolean retVal = false;
	for (String arole : this.roles) {
	    if (arole.equals(role)) {
		retVal = true;
		break;
	    }
	}
	return retVal;
    }

    public void bumpLastUsed() {
	this.lastUsed = System.currentTimeMillis();
    }

    public long getLastUsed() {
	return lastUsed;
    }
    
}
