/*
 * Stores client certificates issued to OSD resources or deployment targets in the
 * OSDClientCertAuth table, looking a row up by resource ID when that ID is usable and by
 * deployment ID otherwise. Serial numbers taken from those certificates are cached in the
 * OSDClientCertAuthBean maps and, when Redis is enabled, under OSD_ and OSDA_ keys in Redis.
 * storeAllTheClientCertFingerPrintToReddisAndMap rebuilds the caches from the table, and
 * getSerialNumberOfOSDResourceCertificate reads them back, turning to the maps when Redis can't be
 * reached. A value of -1 marks an absent ID in the table and is skipped by every cache write and
 * read.
 */
package com.me.osdonpremise.server.certificate.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthBean;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class OSDClientCertificateUtil
{
    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    /**
     * Used only when deleting certificates of terminated deployments; every other message goes to
     * LOGGER.
     */
    private static final Logger OSD_LOGGER = Logger.getLogger("OSDLogger");
    private static OSDClientCertificateUtil osdClientCertificateUtil = null;
    
    protected OSDClientCertificateUtil()
    {
        
    }
    
    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static OSDClientCertificateUtil getInstance()
    {
        if(osdClientCertificateUtil == null){
            osdClientCertificateUtil = new OSDClientCertificateUtil();
        }
        return osdClientCertificateUtil;
    }
    
    /**
     * To check if certificate is issued for this DeploymentID or OSD ResourceID
     *
     * @param osdResourceID
     * @param deploymentID
     * @return if certificate is issued for this DeploymentID or OSD ResourceID
     * @throws Exception
     */
    public boolean isCertificateIssued(Long osdResourceID, Long deploymentID) throws Exception
    {
        try
        {
            // Both IDs null gives false without a database query; a single null ID still leads to
            // a lookup by the other one.
            if ( osdResourceID == null && deploymentID == null)
            {
                return false;
            }
            DataObject certDO = getClientCertificateDO(osdResourceID, deploymentID);
            // Issued means only that the lookup returned a non-null DataObject.
            return certDO != null;
        } catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception in retrieving issued certificate from DB", e);
            // Logged and rethrown, so callers see the failure, unlike getIssuedCertificate.
            throw e;
        }
    }
    
    /**
     * Get the issued Certificate for specified DeploymentID or OSD ResourceID
     *
     * @param osdResourceID
     * @param deploymentID
     * @return the issued Certificate for specified DeploymentID or OSD ResourceID
     */
    public String getIssuedCertificate(Long osdResourceID, Long deploymentID)
    {
        // Stays null when no row is found or when any exception occurs; exceptions are logged, not
        // thrown.
        String issuedCertificate = null;
        try
        {
            DataObject certDO = getClientCertificateDO(osdResourceID, deploymentID);
            if (certDO != null)
            {
                // String.valueOf on the first column value turns a null certificate into the text
                // "null".
                issuedCertificate = String.valueOf(certDO.getFirstValue("OSDClientCertAuth", "CLIENT_CERTIFICATE"));
            }
        } catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception in retrieving issued certificate from DB", e);
        }
        return issuedCertificate;
    }
    
    /**
     * Adding/Updating OSD Certificate Details corresponding to an OSD Resource or DEploymentTarget.
     *
     * @param osdResourceID
     * @param deploymentID
     * @param csr
     * @param clientCertificate
     * @throws Exception
     */
    public void addOrUpdateCertificateDetails(Long osdResourceID, Long deploymentID, String csr, String clientCertificate) throws Exception
    {
        // Looks the row up with the same column choice as every other lookup, so an update touches
        // the resource row whenever the resource ID is usable.
        DataObject certDO = getClientCertificateDO(osdResourceID, deploymentID);
        if(certDO == null || certDO.isEmpty()){
            WritableDataObject object = new WritableDataObject();
            Row certRow = new Row("OSDClientCertAuth");
            // A null ID is stored as -1; for example resource null and deployment 42 give the row
            // (-1, 42), which a later lookup with resource null finds through DEPLOYMENT_ID = 42.
            certRow.set("OSD_RESOURCE_ID", osdResourceID == null ? -1L : osdResourceID);
            certRow.set("DEPLOYMENT_ID", deploymentID == null ? -1L : deploymentID);
            certRow.set("CSR", csr);
            certRow.set("CLIENT_CERTIFICATE", clientCertificate);
            
            object.addRow(certRow);
            SyMUtil.getPersistence().add(object);
        } else {
            // Only CSR and CLIENT_CERTIFICATE are replaced; both ID columns keep their stored
            // values.
            Row certRow = certDO.getRow("OSDClientCertAuth");
            certRow.set("CSR", csr);
            certRow.set("CLIENT_CERTIFICATE", clientCertificate);
            certDO.updateRow(certRow);
            SyMUtil.getPersistence().update(certDO);
        }
    }
    
    private DataObject getClientCertificateDO(Long osdResourceID, Long deploymentID) throws Exception
    {
        String columnName;
        Long columnValue;
        // A null or -1 resource ID selects DEPLOYMENT_ID: (-1, 42) queries DEPLOYMENT_ID = 42,
        // while (7, 42) queries OSD_RESOURCE_ID = 7 and ignores 42. When both IDs are null,
        // DEPLOYMENT_ID is queried with a null value.
        if(osdResourceID == null || osdResourceID == -1){
            columnName = "DEPLOYMENT_ID";
            columnValue = deploymentID;
        }
        else{
            columnName = "OSD_RESOURCE_ID";
            columnValue = osdResourceID;
        }
        return DBUtil.getDataObjectFromDB("OSDClientCertAuth", columnName, columnValue);
    }
    
    /**
     * To update SerialNumber of client certificate request coming from OSD
     *
     * @param osdResourceID
     * @param deploymentID
     * @param clientCertString
     */
    public void updateSerialNumberForOSD(Long osdResourceID, Long deploymentID, String clientCertString)
    {
        // The serial number is worked out once and the same value goes to Redis and to the maps.
        String serialNumberOfCertificate = ClientCertificateUtil.getSerialNumberOfCertificate(clientCertString);
        if (ClientCertAuthBean.getInstance().getIsRedisEnabled())
        {
            // Redis failures are logged inside setRedisWithSet and not thrown, so the maps below
            // are still updated.
            setRedisWithSet(osdResourceID, deploymentID, serialNumberOfCertificate);
        }
        
        // Each usable ID gets its own entry, so a row holding both IDs is cached in both maps; the
        // IDs become strings to match the keys used on lookup.
        if (osdResourceID != null && osdResourceID != -1)
        {
            OSDClientCertAuthBean.getInstance().addEntryToResourceClientCertAuthMap(String.valueOf(osdResourceID), serialNumberOfCertificate);
        }
        if (deploymentID != null && deploymentID != -1)
        {
            OSDClientCertAuthBean.getInstance().addEntryToDeploymentClientCertAuthMap(String.valueOf(deploymentID), serialNumberOfCertificate);
        }
    }

    /**
     * Writes key "OSD_" plus the resource ID and "OSDA_" plus the deployment ID; resource 7 and
     * deployment 42 give OSD_7 and OSDA_42, both holding the same value.
     */
    private static void setRedisWithSet(Long osdResourceID, Long deploymentID, String value)
    {
        Jedis jedis = null;
        try {
            jedis = ApiFactoryProvider.getRedisQueueAPI().getJedis();
            
            if (osdResourceID != null && osdResourceID != -1)
            {
                jedis.set("OSD_" + osdResourceID, value);
            }
            if (deploymentID != null && deploymentID != -1)
            {
                jedis.set("OSDA_" + deploymentID,value);
            }
        }catch(JedisConnectionException jedisConnectionException){
            LOGGER.log(Level.INFO, "Jedis Process is not running");
            try{
                boolean isRedisRunning = ClientCertificateUtil.isProcessRunning("dmredis-server.exe");
                LOGGER.log(Level.WARNING, "Redis Server Running (checking tasklist ) :"+isRedisRunning);
                
            }
            catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while checking redis process from tasklist",e);
            }
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception while checking redis connection",e);
        }
        finally
        {
            // Runs on success and on failure, so the connection obtained above is closed every
            // time.
            if (jedis != null)
            {
                jedis.close();
            }
        }
    }

    /**
     * Returns null when neither ID is usable or when the Redis read fails; a connection failure
     * is thrown on to the caller.
     */
    private static String getRedisWithGet(String osdResourceID,String deploymentID)
    {
        String result = null;
        Jedis jedis = null;
        try
        {
            jedis = ApiFactoryProvider.getRedisQueueAPI().getJedis();
            
            // IDs arrive as strings here, so the -1 marker is compared as the text "-1".
            if (osdResourceID != null && !osdResourceID.equalsIgnoreCase("-1"))
            {
                result = jedis.get("OSD_" + osdResourceID);
            }
            // As with the in-memory maps, a usable resource ID takes precedence over the
            // deployment ID.
            else if (deploymentID != null && !deploymentID.equalsIgnoreCase("-1"))
            {
                result = jedis.get("OSDA_" + deploymentID);
            }
        }
        catch (JedisConnectionException jedisConnectionException)
        {
            LOGGER.log(Level.INFO, "Jedis Process is not running");
            try{
                boolean isRedisRunning = ClientCertificateUtil.isProcessRunning("dmredis-server.exe");
                LOGGER.log(Level.WARNING, "Exception when access jedis :", jedisConnectionException);
                LOGGER.log(Level.WARNING, "Redis Server Running (checking tasklist ) :"+isRedisRunning);
                
            }
            catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while checking redis process from tasklist",e);
            }
            // Rethrown so that getSerialNumberOfOSDResourceCertificate can turn to the in-memory
            // maps; any other exception instead leaves result null.
            throw jedisConnectionException;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Exception while checking redis connection",e);
        }
        finally
        {
            if (jedis != null)
            {
                jedis.close();
            }
        }
        return result;
    }
    
    /**
     * Bulk storing of all Client Certificates serial numbers into Redis and the in-memory maps
     */
    public void storeAllTheClientCertFingerPrintToReddisAndMap()
    {
        try
        {
            LOGGER.info("OSD RESOURCE MAP SIZE BEFORE POPULATING  " + OSDClientCertAuthBean.getInstance().getResourceMapSize());
            LOGGER.info("OSD DEPLOYMENT MAP SIZE BEFORE POPULATING  " + OSDClientCertAuthBean.getInstance().getDeploymentMapSize());
            
            // Clearing first keeps entries for rows deleted since the last load from surviving;
            // Redis keys are only overwritten here, never removed.
            OSDClientCertAuthBean.getInstance().clearResourceAuthDataMap();
            OSDClientCertAuthBean.getInstance().clearDeploymentAuthDataMap();
            
            // A null Criteria reads every row of the table.
            DataObject clientCertDO = SyMUtil.getPersistence().get("OSDClientCertAuth", (Criteria) null);
            Iterator<Row> clientCertIte = clientCertDO.getRows("OSDClientCertAuth");

            while (clientCertIte.hasNext())
            {
                Row clientCertRow = clientCertIte.next();
                Long osdResourceID = (Long) clientCertRow.get("OSD_RESOURCE_ID");
                Long deploymentID= (Long) clientCertRow.get("DEPLOYMENT_ID");
                // A null certificate column becomes the text "null" before serial extraction.
                String clientCertificate = String.valueOf(clientCertRow.get("CLIENT_CERTIFICATE"));

                LOGGER.info(" ClientCert auth - OSD Resource ID : " + osdResourceID + ", Deployment ID : " + deploymentID + ", Certificate : " + clientCertificate);
                
                // Each row goes through the same path as a single update, so Redis and the maps
                // receive the same serial numbers.
                updateSerialNumberForOSD(osdResourceID, deploymentID, clientCertificate);
            }
            
            LOGGER.info("OSD RESOURCE MAP SIZE AFTER POPULATING  " + OSDClientCertAuthBean.getInstance().getResourceMapSize());
            LOGGER.info("OSD DEPLOYMENT MAP SIZE AFTER POPULATING  " + OSDClientCertAuthBean.getInstance().getDeploymentMapSize());
        }
        catch (Exception exception)
        {
            // Any failure stops the loop, leaving the freshly cleared maps filled only with the
            // rows handled so far.
            LOGGER.log(Level.SEVERE, "Exception while getting fingerprint from DataBase" + exception);
        }
    }

    /**
     * To get SerialNumber of the OSD resource's Certificate
     *
     * @param osdResourceID
     * @param deploymentID
     * @return String - the serial number of the resource's certificate
     */
    public String getSerialNumberOfOSDResourceCertificate(String osdResourceID, String deploymentID)
    {
        try
        {
            // With Redis enabled its result is returned as is, including null. The in-memory maps
            // are read when Redis is disabled or can't be reached.
            if (ClientCertAuthBean.getInstance().getIsRedisEnabled())
            {
                return getRedisWithGet(osdResourceID,deploymentID);
            }
        }
        catch (JedisConnectionException jedisConnectionException)
        {
            LOGGER.severe("Cannot retrieve from jedis. so trying to get fingerprint of the resource from database. ");
        }
        
        
        // The resource ID wins when usable: ("7", "42") reads only the resource entry "7" and
        // returns null if it is missing, while ("-1", "42") reads the deployment entry "42".
        if (osdResourceID != null && !osdResourceID.equalsIgnoreCase("-1"))
        {
            return OSDClientCertAuthBean.getInstance().getEntryToResourceClientCertAuthMap(osdResourceID);
        }
        else if (deploymentID != null && !deploymentID.equalsIgnoreCase("-1"))
        {
            return OSDClientCertAuthBean.getInstance().getEntryToDeploymentClientCertAuthMap(deploymentID);
        }
        // Reached when neither ID is usable.
        return null;
    }
    
    /**
     * To delete OSD's certificate details if a deployment is deleted.
     */
    public void deleteCertificatesOfTerminatedDeployments(){
        try{
            DataObject currentDeploymentDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", (Criteria)null);
            // Collects the deployment IDs that are still current; these are the ones whose
            // certificates must be kept.
            List currentDeploymentIDs = DBUtil.getColumnValuesAsList(currentDeploymentDO.getRows("OSDCurrentDeploymentTargets"), "DEPLOYMENT_ID");
            // 9 = not in, 0 = equal
            Criteria certDeleteCriteria = new Criteria(Column.getColumn("OSDClientCertAuth", "DEPLOYMENT_ID"), currentDeploymentIDs.toArray(), 9);
            // Limits deletion to rows stored without a resource ID; with current deployments {42},
            // the row (-1, 43) is deleted while (-1, 42) and (7, 43) are kept.
            certDeleteCriteria = certDeleteCriteria.and(new Criteria(Column.getColumn("OSDClientCertAuth", "OSD_RESOURCE_ID"), -1L, 0));
            // Only the table is changed; entries for deleted rows stay in the maps and in Redis
            // until they are rebuilt or overwritten.
            SyMUtil.getPersistence().delete(certDeleteCriteria);
        }
        catch(DataAccessException e)
        {
            // Only DataAccessException is caught here; any other exception reaches the caller.
            OSD_LOGGER.log(Level.WARNING,"Exception while deleting certificates...",e);
        }
    }
}
