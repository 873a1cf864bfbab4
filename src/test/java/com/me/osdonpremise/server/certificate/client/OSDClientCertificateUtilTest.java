/*
 * Checks each public job of OSDClientCertificateUtil: recording a certificate, looking up whether
 * one was issued and its text, caching serial numbers, rebuilding the caches, reading serial
 * numbers and deleting ended deployments. Certificates a.pem and b.pem are read once from the
 * classpath, then each test records or caches them and inspects table rows, map entries or Redis
 * keys. The util and bean singletons, the process-wide persistence and the Redis flag are shared
 * by all tests. After each test only the maps, the flag and redis.port are reset; table rows
 * remain, so ID ranges must not overlap. Tests that enable Redis need a server running on
 * localhost:6379.
 */
package com.me.osdonpremise.server.certificate.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthBean;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs each job of OSDClientCertificateUtil against the in-memory persistence stand-in and the
 * Redis server on localhost:6379. Each test uses IDs of its own.
 */
public class OSDClientCertificateUtilTest
{
    private static final String TABLE = "OSDClientCertAuth";
    /**
     * The serial numbers the tests expect to be derived from a.pem and b.pem.
     */
    private static final String SERIAL_A = "60ba9d8de41f6a14";
    private static final String SERIAL_B = "e187308c6d6ee3c7";
    private static String certA;
    private static String certB;

    /**
     * Both are singletons, so anything they hold outlives a single test unless reset() clears it.
     */
    private final OSDClientCertificateUtil util = OSDClientCertificateUtil.getInstance();
    private final OSDClientCertAuthBean bean = OSDClientCertAuthBean.getInstance();

    @BeforeClass
    public static void readCertificates() throws Exception
    {
        certA = readResource("/a.pem");
        certB = readResource("/b.pem");
    }

    private static String readResource(String name) throws Exception
    {
        // getResourceAsStream gives null for a missing resource, so readAllBytes throws and every
        // test in the class fails.
        try (InputStream in = OSDClientCertificateUtilTest.class.getResourceAsStream(name))
        {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @After
    public void reset()
    {
        bean.clearResourceAuthDataMap();
        bean.clearDeploymentAuthDataMap();
        // Tests that turn Redis on rely on this to leave the next test with Redis off; clearing
        // redis.port restores the default port after the unreachable-port test.
        ClientCertAuthBean.getInstance().setIsRedisEnabled(false);
        System.clearProperty("redis.port");
    }

    private Row onlyRow(String columnName, Long value) throws Exception
    {
        // When no row matches, getDataObjectFromDB gives null and getRows throws, so this helper
        // fails on zero rows as well as on more than one.
        Iterator<Row> rows = DBUtil.getDataObjectFromDB(TABLE, columnName, value).getRows(TABLE);
        Row row = rows.next();
        assertFalse(rows.hasNext());
        return row;
    }

    @Test
    public void recordingTwiceReplacesCsrAndCertificateInOneRow() throws Exception
    {
        util.addOrUpdateCertificateDetails(11L, null, "csr 1", certA);
        // With a null deployment, the stored row is expected to hold -1 as its DEPLOYMENT_ID.
        assertEquals(-1L, onlyRow("OSD_RESOURCE_ID", 11L).get("DEPLOYMENT_ID"));
        util.addOrUpdateCertificateDetails(11L, null, "csr 2", certB);
        // onlyRow proves the second call replaced the first row instead of adding another.
        Row row = onlyRow("OSD_RESOURCE_ID", 11L);
        assertEquals("csr 2", row.get("CSR"));
        assertEquals(certB, row.get("CLIENT_CERTIFICATE"));
    }

    @Test
    public void isCertificateIssuedOnlyForARecordedID() throws Exception
    {
        util.addOrUpdateCertificateDetails(21L, null, "csr", certA);
        assertTrue(util.isCertificateIssued(21L, null));
        assertFalse(util.isCertificateIssued(22L, null));
        // A null ID is expected to mean no certificate, not an error.
        assertFalse(util.isCertificateIssued(null, null));
    }

    @Test
    public void getIssuedCertificateGivesTheRecordedTextOrNull() throws Exception
    {
        util.addOrUpdateCertificateDetails(31L, null, "csr", certA);
        assertEquals(certA, util.getIssuedCertificate(31L, null));
        assertNull(util.getIssuedCertificate(32L, null));
    }

    @Test
    public void updateSerialNumberCachesUnderEachUsableID() throws Exception
    {
        util.updateSerialNumberForOSD(41L, -1L, certA);
        util.updateSerialNumberForOSD(-1L, 42L, certB);
        util.updateSerialNumberForOSD(43L, 44L, certA);
        // -1 means no ID, so this call is expected to cache nothing; that leaves resources 41 and
        // 43 and deployments 42 and 44, hence the sizes of 2 below.
        util.updateSerialNumberForOSD(-1L, -1L, certB);
        assertEquals(SERIAL_A, bean.getEntryToResourceClientCertAuthMap("41"));
        assertEquals(SERIAL_B, bean.getEntryToDeploymentClientCertAuthMap("42"));
        assertEquals(SERIAL_A, bean.getEntryToResourceClientCertAuthMap("43"));
        assertEquals(SERIAL_A, bean.getEntryToDeploymentClientCertAuthMap("44"));
        assertEquals(2, bean.getResourceMapSize());
        assertEquals(2, bean.getDeploymentMapSize());

        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++)
        {
            // The ranges never overlap: thread 0 covers 1000 to 5999 and thread 3 covers 31000 to
            // 35999, and none of them include 41 or 43. The map must therefore grow by exactly 4 ×
            // 5000, and a put lost to concurrent writes would show as a smaller size.
            long first = 1000L + 10000L * t;
            threads[t] = new Thread(() -> {
                for (long id = first; id < first + 5000; id++)
                {
                    util.updateSerialNumberForOSD(id, -1L, certA);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
        {
            thread.join();
        }
        assertEquals(2 + 20000, bean.getResourceMapSize());

        ClientCertAuthBean.getInstance().setIsRedisEnabled(true);
        util.updateSerialNumberForOSD(45L, 46L, certB);
        try (Jedis jedis = new Jedis("localhost", 6379))
        {
            // With Redis on, the resource entry is expected under OSD_ plus the ID and the
            // deployment entry under OSDA_ plus the ID; deleting them keeps later runs from
            // reading stale values.
            assertEquals(SERIAL_B, jedis.get("OSD_45"));
            assertEquals(SERIAL_B, jedis.get("OSDA_46"));
            jedis.del("OSD_45", "OSDA_46");
        }
    }

    @Test
    public void reloadRebuildsTheMapsFromTheTable() throws Exception
    {
        util.addOrUpdateCertificateDetails(51L, null, "csr", certA);
        util.addOrUpdateCertificateDetails(null, 52L, "csr", certB);
        // Entry 59 exists only in the map, so expecting it gone after the reload shows that the
        // reload replaces the maps rather than merging into them.
        bean.addEntryToResourceClientCertAuthMap("59", SERIAL_A);
        util.storeAllTheClientCertFingerPrintToReddisAndMap();
        assertEquals(SERIAL_A, bean.getEntryToResourceClientCertAuthMap("51"));
        assertEquals(SERIAL_B, bean.getEntryToDeploymentClientCertAuthMap("52"));
        assertNull(bean.getEntryToResourceClientCertAuthMap("59"));
    }

    @Test
    public void lookupReadsTheMapsWithRedisOffResourceIDFirst()
    {
        util.updateSerialNumberForOSD(61L, -1L, certA);
        util.updateSerialNumberForOSD(-1L, 62L, certB);
        // When both IDs have entries, the resource entry is expected to win.
        assertEquals(SERIAL_A, util.getSerialNumberOfOSDResourceCertificate("61", "62"));
        assertEquals(SERIAL_B, util.getSerialNumberOfOSDResourceCertificate("-1", "62"));
        assertNull(util.getSerialNumberOfOSDResourceCertificate("-1", "-1"));
    }

    @Test
    public void lookupReadsRedisWhenEnabledAndTheMapsWhenItCannotBeReached() throws Exception
    {
        ClientCertAuthBean.getInstance().setIsRedisEnabled(true);
        try (Jedis jedis = new Jedis("localhost", 6379))
        {
            // The value is set only in Redis, so getting it back shows the lookup read Redis and
            // not the maps.
            jedis.set("OSD_63", SERIAL_B);
            assertEquals(SERIAL_B, util.getSerialNumberOfOSDResourceCertificate("63", "-1"));
            jedis.del("OSD_63");
        }

        // Port 0 binds a free port, and closing the socket leaves nothing listening there; Redis
        // stays enabled, so the lookup below is expected to fall back to the map entry cached with
        // Redis unreachable.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("redis.port", String.valueOf(socket.getLocalPort()));
        }
        util.updateSerialNumberForOSD(64L, -1L, certA);
        assertEquals(SERIAL_A, util.getSerialNumberOfOSDResourceCertificate("64", "-1"));
    }

    @Test
    public void deleteRemovesOnlyCertificatesOfEndedDeploymentsWithoutResource() throws Exception
    {
        util.addOrUpdateCertificateDetails(null, 79L, "csr", certA);
        util.addOrUpdateCertificateDetails(null, 80L, "csr", certB);
        // Deployment 79 gets no current-target row and so counts as ended; this row is expected to
        // survive only because it names resource 75.
        util.addOrUpdateCertificateDetails(75L, 79L, "csr", certA);
        WritableDataObject current = new WritableDataObject();
        Row currentRow = new Row("OSDCurrentDeploymentTargets");
        currentRow.set("DEPLOYMENT_ID", 80L);
        current.addRow(currentRow);
        SyMUtil.getPersistence().add(current);

        util.deleteCertificatesOfTerminatedDeployments();
        assertEquals(75L, onlyRow("DEPLOYMENT_ID", 79L).get("OSD_RESOURCE_ID"));
        // The row for deployment 80 is expected to survive because a current-target row names it.
        assertTrue(util.isCertificateIssued(null, 80L));
    }

    @Test
    public void rowLookUpPrefersAUsableResourceID() throws Exception
    {
        util.addOrUpdateCertificateDetails(85L, null, "csr", certA);
        util.addOrUpdateCertificateDetails(null, 89L, "csr", certB);
        // Both rows match; the row found by the usable resource ID is expected to win, while a
        // resource of -1 or null falls back to the deployment row.
        assertEquals(certA, util.getIssuedCertificate(85L, 89L));
        assertEquals(certB, util.getIssuedCertificate(-1L, 89L));
        assertEquals(certB, util.getIssuedCertificate(null, 89L));
    }
}
