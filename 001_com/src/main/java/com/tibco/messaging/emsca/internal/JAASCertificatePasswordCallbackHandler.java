/*
 * A JAAS callback handler that answers login callbacks with the user name and credential it was
 * built with, and can also capture a certificate password from the current HTTP request. When the
 * configuration requires that password, handle() adds a callback for the "cert_pass" request
 * parameter and fills it from the request. It then stores the first value in the user's
 * CredentialProvider, where EmsConnectionImpl later reads it for SSL connections.
 */
package com.tibco.messaging.emsca.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.eclipse.jetty.jaas.callback.AbstractCallbackHandler;
import org.eclipse.jetty.jaas.callback.ObjectCallback;
import org.eclipse.jetty.jaas.callback.RequestParameterCallback;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;

public class JAASCertificatePasswordCallbackHandler extends AbstractCallbackHandler {

    private CentralAdminServer server;
    private Request request;
    

    public JAASCertificatePasswordCallbackHandler(CentralAdminServer server, String userName, Object credentials) {
        super.setUserName(userName);
        super.setCredential(credentials);
        this.server = server;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    	RequestParameterCallback certPass = null;

        if (server.getConfiguration().requiresSSLCertificatePassword()) {
            // The callbacks are copied into an ArrayList because the list from Arrays.asList has a
            // fixed size and would reject add().
            List<Callback> callbacksList = new ArrayList<Callback>(Arrays.asList(callbacks));
            certPass = new RequestParameterCallback();
            certPass.setParameterName("cert_pass");
            callbacksList.add(certPass);
            callbacks = callbacksList.toArray(new Callback[0]);
        }
        
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback)callback).setName(getUserName());
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback)callback).setPassword(getCredential().toString().toCharArray());
            } else if (callback instanceof ObjectCallback) {
                ((ObjectCallback)callback).setObject(getCredential());
            } else if (callback instanceof RequestParameterCallback) {
                // Any failure while reading the current request is swallowed, leaving the
                // callback's values unset.
                try {
                    HttpConnection conn = HttpConnection.getCurrentConnection();
                    request = conn.getHttpChannel().getRequest();
                    if (request != null) {
                        RequestParameterCallback rpc = (RequestParameterCallback)callback;
                        rpc.setParameterValues(
                                Arrays.asList(request.getParameterValues(rpc.getParameterName())));
                    }
                } catch (Exception e) {}
            } else {
                // Callbacks handled before this one keep the values they were already given.
                throw new UnsupportedCallbackException(callback);
            }
        }
        if (certPass != null) {
        	// The password is stored only when the realm has a provider for this user.
        	CredentialProvider cp = server.getJAASRealm().getCredentialProvider(getUserName());
        	if (cp != null) {
        		String p = (String) certPass.getParameterValues().get(0);
        		cp.setCertificateCredentials(p);
        	}
        }
    }
}
