/*
 * Stand-in for the framework class
 * com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthConstants, not part
 * of this library: the superclass of OSDClientCertAuthConstants.
 */
package com.me.devicemanagement.onpremise.server.certificate.client;

public class ClientCertAuthConstants
{
}
