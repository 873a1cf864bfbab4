package com.me.osdonpremise.server.certificate.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of OSD client certificate serial numbers, one map keyed by resource ID and
 * one by deployment ID. The instance is created lazily under the class lock, and the maps are
 * synchronized, so concurrent requests may add and read serial numbers.
 */
public class OSDClientCertAuthBean
{
    private static OSDClientCertAuthBean osdClientCertAuthBean = null;

    private OSDClientCertAuthBean()
    {
        
    }
    
    public static synchronized OSDClientCertAuthBean getInstance()
    {
        if (osdClientCertAuthBean == null)
        {
            osdClientCertAuthBean = new OSDClientCertAuthBean();
        }
        return osdClientCertAuthBean;
    }
    
    /**
     * A later put under the same key replaces the earlier serial number.
     */
    private Map<String, String> resourceClientAuthDataMap = Collections.synchronizedMap(new HashMap<String, String>());                           //resource id will be the unqiue key
    private Map<String, String> deploymentClientAuthDataMap = Collections.synchronizedMap(new HashMap<String, String>());                           //deployment id will be the unqiue key
    
    public void addEntryToResourceClientCertAuthMap(String key, String value)
    {                                                                         
    	resourceClientAuthDataMap.put(key, value);
    }

    public void addEntryToDeploymentClientCertAuthMap(String key, String value)
    {
    	deploymentClientAuthDataMap.put(key, value);
    }
    
    public String getEntryToResourceClientCertAuthMap(String key)
    {
        return resourceClientAuthDataMap.get(key);
    }

    public String getEntryToDeploymentClientCertAuthMap(String key)
    {
        return deploymentClientAuthDataMap.get(key);
    }
    
    public void clearResourceAuthDataMap(){
    	resourceClientAuthDataMap.clear();
    }
    
    public void clearDeploymentAuthDataMap(){
    	deploymentClientAuthDataMap.clear();
    }
    
    public int getResourceMapSize(){
    	return resourceClientAuthDataMap.size();
    }
    
    public int getDeploymentMapSize(){
    	return deploymentClientAuthDataMap.size();
    }
    
}
