/*
 * For each path given on the command line, reads the PEM file, records it, caches its serial
 * number from the stored text and prints what the lookups return. It then rebuilds the caches from
 * the table, marks deployment 201 as current, deletes the other deployments' certificates and
 * reports which IDs still have one. All calls share the OSDClientCertificateUtil singleton, the
 * Redis flag in ClientCertAuthBean and the one persistence from SyMUtil. Redis is switched on
 * before any other call, and the row for deployment 201 must be stored before the delete runs.
 */
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthBean;
import com.me.osdonpremise.server.certificate.client.OSDClientCertificateUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Records the PEM certificates named on the command line, the first under OSD resource 101 and
 * deployment 201, each other under a deployment ID alone (202, 203, ...), caches and looks up
 * their serial numbers with Redis enabled, then deletes the certificates of every deployment
 * but 201.
 */
public class OSDClientCertExample
{
    public static void main(String[] args) throws Exception
    {
        OSDClientCertificateUtil util = OSDClientCertificateUtil.getInstance();
        ClientCertAuthBean.getInstance().setIsRedisEnabled(true);
        for (int i = 0; i < args.length; i++)
        {
            // Only the first argument gets a resource ID; the others are recorded by deployment
            // alone, e.g. the third argument gets resource null and deployment 201 + 2 = 203.
            Long resourceID = i == 0 ? 101L : null;
            Long deploymentID = 201L + i;
            // A missing or unreadable file throws here and ends the run, leaving earlier arguments
            // recorded.
            String certificate = new String(Files.readAllBytes(Paths.get(args[i])), "US-ASCII");
            util.addOrUpdateCertificateDetails(resourceID, deploymentID, "CSR of " + args[i], certificate);
            // The serial number comes from the certificate read back from the table, so this step
            // relies on the record written just above.
            util.updateSerialNumberForOSD(resourceID, deploymentID, util.getIssuedCertificate(resourceID, deploymentID));
            // The lookup takes string IDs, so a null resource goes in as "-1", the same value the
            // tests pass for no ID.
            System.out.println(args[i] + ": resource " + resourceID + ", deployment " + deploymentID
                    + ", issued " + util.isCertificateIssued(resourceID, deploymentID)
                    + ", serial number " + util.getSerialNumberOfOSDResourceCertificate(resourceID == null ? "-1" : String.valueOf(resourceID), String.valueOf(deploymentID)));
        }

        util.storeAllTheClientCertFingerPrintToReddisAndMap();
        // Passing "-1" as the deployment leaves the resource entry rebuilt by the reload as the
        // only one that can answer.
        System.out.println("After reload, serial number of resource 101: " + util.getSerialNumberOfOSDResourceCertificate("101", "-1"));

        // This row in OSDCurrentDeploymentTargets must be stored before the delete, or deployment
        // 201 would count as ended as well.
        WritableDataObject current = new WritableDataObject();
        Row currentRow = new Row("OSDCurrentDeploymentTargets");
        currentRow.set("DEPLOYMENT_ID", 201L);
        current.addRow(currentRow);
        SyMUtil.getPersistence().add(current);
        // By the expectations in OSDClientCertificateUtilTest, only rows with no resource and a
        // deployment other than 201 go: the first argument's row stays, while those for 202, 203,
        // ... are removed.
        util.deleteCertificatesOfTerminatedDeployments();
        for (int i = 0; i < args.length; i++)
        {
            Long resourceID = i == 0 ? 101L : null;
            // The resource ID is recomputed as in the first loop so the check asks for the same
            // key that was recorded.
            System.out.println("After deleting ended deployments, " + args[i] + " issued: " + util.isCertificateIssued(resourceID, 201L + i));
        }
    }
}
