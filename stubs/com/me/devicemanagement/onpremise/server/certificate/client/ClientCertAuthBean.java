/*
 * Stand-in for the framework class
 * com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthBean, not part of
 * this library: tells whether Redis is enabled, false until a caller sets it.
 */
package com.me.devicemanagement.onpremise.server.certificate.client;

public class ClientCertAuthBean
{
    private static final ClientCertAuthBean CLIENT_CERT_AUTH_BEAN = new ClientCertAuthBean();
    private volatile boolean isRedisEnabled = false;

    private ClientCertAuthBean()
    {

    }

    public static ClientCertAuthBean getInstance()
    {
        return CLIENT_CERT_AUTH_BEAN;
    }

    public boolean getIsRedisEnabled()
    {
        return isRedisEnabled;
    }

    public void setIsRedisEnabled(boolean isRedisEnabled)
    {
        this.isRedisEnabled = isRedisEnabled;
    }
}
