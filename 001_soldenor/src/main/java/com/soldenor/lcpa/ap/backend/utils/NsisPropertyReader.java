/*
 * Works out an installation directory, loads config.properties from its tomcat9 runtime or else
 * the tomcat10 one, and passes one value, minus a fixed-length prefix, to CipherServiceImpl, which
 * is first initialised with a key file and an archive id file under the same directory. The result
 * is printed to standard output. On failure "-1" is printed instead and the stack trace goes to
 * property-reader.log.
 */
package com.soldenor.lcpa.ap.backend.utils;

import com.soldenor.lcpa.ap.backend.common.service.CipherServiceImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public class NsisPropertyReader {

    @SuppressWarnings("unused")
    public static void main(String[] args) throws FileNotFoundException {

        String instPath = null;
        NsisPropertyReader inst = new NsisPropertyReader();
        if (args.length == 0) {
            try {
                // With no argument, the directory is found three levels above the running code's
                // location: for /opt/x/lib/app/tool.jar the two getParentFile calls give
                // /opt/x/lib/app and then /opt/x/lib, and getParent gives /opt/x.
                instPath = new File(NsisPropertyReader.class.getProtectionDomain().getCodeSource().getLocation()
                        .toURI()).getParentFile().getParentFile().getParent();
            } catch (Exception e) {
                // No install path is known here, so the log is written to the working directory.
                PrintStream ps = new PrintStream(new File("property-reader.log"));
                e.printStackTrace(ps);
                System.out.println("-1");
                ps.close();
                return;
            }
        } else {
            instPath = args[0];
        }

        System.out.println(inst.generatePassword(instPath));

    }

    public String generatePassword(String instPath) throws FileNotFoundException {
        FileReader reader = null;
        FileReader reader1 = null;
        // Stays "-1" unless every step succeeds. Only a failure to create the log file escapes, as
        // FileNotFoundException.
        String dbPass = "-1";
        try {
            Properties p = new Properties();
            // Prefer the tomcat9 layout, otherwise fall back to tomcat10
            if (new File(instPath + "/runtime/tomcat9/webapps/ROOT/WEB-INF/classes/config.properties").exists()) {
                reader = new FileReader(
                        instPath + "/runtime/tomcat9/webapps/ROOT/WEB-INF/classes/config.properties");
                p.load(reader);
            } else {
                reader1 = new FileReader(
                        instPath + "/runtime/tomcat10/webapps/ROOT/WEB-INF/classes/config.properties");
                p.load(reader1);
            }

            // Only the first value the enumeration yields is used, which need not be the file's
            // first line because Properties is hash-backed. An empty file makes nextElement throw,
            // leaving "-1".
            Enumeration e = p.elements();
            String property = (String) e.nextElement();
            CipherServiceImpl cipherService = new CipherServiceImpl();

            cipherService.init(instPath + File.separator + "runtime" + File.separator + "propkey",
                    instPath + File.separator + "config" + File.separator + "archive.id");
            if (property != null) {
                // Drops as many leading characters as the prefix has without checking that they
                // match. A shorter value throws, leaving "-1".
                property = property.substring("DYNAMIC:".length());
            } else {
                throw new Exception("property not found!");
            }
            dbPass = cipherService.generateSymmetric(property);
            if (!dbPass.contains(" ")) {
                // Inserts a space at the midpoint, the left half being shorter for odd lengths:
                // abcdefg becomes abc defg.
                dbPass = dbPass.substring(0, dbPass.length() / 2) + " " + dbPass.substring(dbPass.length() / 2);
            }
        } catch (Exception e) {
            PrintStream ps = new PrintStream(new File(instPath + "/property-reader.log"));
            e.printStackTrace(ps);
            ps.close();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (reader1 != null) {
                    reader1.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return dbPass;
    }

}
