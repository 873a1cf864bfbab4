/*
 * Adds five OSD string constants to those inherited from ClientCertAuthConstants, each holding a
 * short camel-case name such as osdResourceID, macAddress or isRequestFromOSD.
 */
package com.me.osdonpremise.server.certificate.client;

import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthConstants;

public class OSDClientCertAuthConstants extends ClientCertAuthConstants
{
    //Constants related to OSD running client
    public static final String IS_REQUEST_FROM_OSD = "isRequestFromOSD";
    public static final String OSD_RESOURCE_ID = "osdResourceID";
    public static final String OSD_DEPLOYMENT_ID = "osdDeploymentID";
    public static final String OSD_MAC_ADDRESS = "macAddress";
    public static final String OSD_TIMESTAMP = "timestamp";
    

}
