/*
 * Gets a Kerberos ticket by running kinit through bash, using the principal and keytab file read
 * from IWConf. Nothing happens unless iw_security_kerberos_enabled reads as true. refreshKerberos
 * calls shellLoginWithDefaultKerberosCredentials, which builds the command with
 * getDefaultKerberosTicketInitCommand, which in turn reads the pair from getKerberosLoginInfo.
 * Each of these checks the enabled flag again. Any text on the command's standard error is treated
 * as failure.
 */
package io.milerix.platform.common.util;

import com.google.common.base.Throwables;

import io.milerix.platform.common.config.IWConf;

import io.milerix.platform.common.exception.IWException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosUtils {
    private final static Logger LOGGER = LoggerFactory.getLogger(KerberosUtils.class.getName());

    /**
     * Boolean.valueOf ignores case and returns false for anything but "true". So "TRUE" enables
     * Kerberos, while "yes" or a missing key, which defaults to "false", leave it off.
     */
    private static boolean isKerberosEnabled() {
        return Boolean
                .valueOf(IWConf.getConfig().getString("iw_security_kerberos_enabled", "false"));
    }

    private static Pair<String, String> getKerberosLoginInfo() {

        if (!isKerberosEnabled()) {
            throw new IWException("Kerberos is not Enabled");
        }

        String kerberosPrincipal = IWConf.getConfig().getString("iw_security_kerberos_default_principal");

        if (null == kerberosPrincipal || kerberosPrincipal.isEmpty()) {
            throw new IWException("Could not resolve default principal");
        }

        String kerberosKeyTabFile = IWConf.getConfig().getString("iw_security_kerberos_default_keytab_file");
        if (null == kerberosKeyTabFile || kerberosKeyTabFile.isEmpty()) {
            throw new IWException("Could not resolve default key tab file");
        }

        // The left value is the principal and the right value is the keytab; the command below
        // depends on this order.
        return Pair.of(kerberosPrincipal, kerberosKeyTabFile);
    }

    private static String getDefaultKerberosTicketInitCommand() throws IOException {

        if (!isKerberosEnabled()) {
            throw new IWException("Kerberos is not Enabled");
        }

        Pair<String, String> kerberosLoginInfo = getKerberosLoginInfo();
        // Puts the keytab first and then the principal, e.g. keytab K and principal P give "kinit
        // -kt K P".
        String cmd ="kinit -kt " + kerberosLoginInfo.getRight() + " " + kerberosLoginInfo.getLeft();
        LOGGER.info("Command for getting ticket : " + cmd);
        return cmd;
    }

    public static void shellLoginWithDefaultKerberosCredentials() throws IOException, InterruptedException {

        if (!KerberosUtils.isKerberosEnabled()) {
            return;
        }

        String logincmd = KerberosUtils.getDefaultKerberosTicketInitCommand();
        LOGGER.info("Command : " + logincmd);
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", logincmd);
        Process process = pb.start();
        // Waits for the process to exit before reading its output. Success is judged only by
        // whether standard error is empty, not by the exit value.
        process.waitFor();

        BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(process.getInputStream()));

        BufferedReader stdError = new BufferedReader(new
                InputStreamReader(process.getErrorStream()));
        LOGGER.info("Here is the standard output of the command:\n");
        String s = null;
        StringBuilder error = new StringBuilder();
        while ((s = stdInput.readLine()) != null) {
            LOGGER.info("stdInput:" + s);
        }
        LOGGER.info("Here is the standard error of the command (if any):\n");
        // Joins the error lines with no separator; the result becomes the exception message below.
        while ((s = stdError.readLine()) != null) {
            error.append(s);
            LOGGER.info("stdInput:" + s);
        }
        stdInput.close();
        stdError.close();

        // Any standard error text, even a warning, raises a RuntimeException.
        if (!error.toString().isEmpty()) {
            throw new RuntimeException(error.toString());
        }
    }

    /**
     * IWException is only logged. Any other exception is logged and then rethrown by
     * Throwables.propagate, which rethrows unchecked exceptions as they are and wraps checked ones
     * such as IOException in RuntimeException.
     */
    public static void refreshKerberos() {
        try {
            KerberosUtils.shellLoginWithDefaultKerberosCredentials();
        } catch (IWException e) {
            LOGGER.error("Kerberos renewal failed", e);
        } catch (Exception e) {
            LOGGER.error("Kerberos renewal failed", e);
            Throwables.propagate(e);
        }
    }
}
