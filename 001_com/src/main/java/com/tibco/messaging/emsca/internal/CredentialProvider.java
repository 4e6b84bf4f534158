package com.tibco.messaging.emsca.internal;

import java.io.IOException;

/**
 *
 * This interface provides a common abstraction for hiding storage and retrieval
 * of credentials in the EMSCA. When credentials need to be stored or
 * retrieved, an instance of this interface can be used.
 *
 */

public interface CredentialProvider {

    /**
     * Returns credential store, optionally unmanaged.
     * @return unmanaged credential store data
     */
    public String getCredentials () throws IOException;

    /**
     * Sets the credential store, optionally unmanaged.
     * @param unmanagedCredentialData unmanaged credential store data
     */
    public void setCredentials (String unmanagedCredentialData) throws IOException;

    /**
     * Sets the passwords for EMS certificates.
     * @param unmanagedCredentialData unmanaged certificate credential data.
     */
    public void setCertificateCredentials (String unmanagedCredentialData)
            throws IOException;

    /**
     * Returns credential store for certificates, passwords, optionally unmanaged
     * @return certificate credential data
     */
    public String getCertificateCredentials () throws IOException;
}
