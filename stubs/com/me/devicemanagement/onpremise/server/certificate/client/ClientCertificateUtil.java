/*
 * Stand-in for the framework class
 * com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil, not part of
 * this library: reads a certificate's serial number and looks for a running process.
 */
package com.me.devicemanagement.onpremise.server.certificate.client;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientCertificateUtil
{
    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");

    /**
     * The serial number, in hexadecimal, of the PEM certificate, or null when the text is no
     * certificate.
     */
    public static String getSerialNumberOfCertificate(String clientCertString)
    {
        try
        {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(clientCertString.getBytes(StandardCharsets.US_ASCII)));
            return certificate.getSerialNumber().toString(16);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Cannot read the serial number of the certificate", e);
            return null;
        }
    }

    public static boolean isProcessRunning(String processName)
    {
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().command()
                .map(command -> Paths.get(command).getFileName().toString().equals(processName)).orElse(false));
    }
}
