/*
 * Prepares the web application's environment at startup and cleans up at shutdown.
 * contextInitialized fills in default system properties when app.destfolder is missing and detects
 * an OCI runtime by probing for an SDK class. In that runtime it hands app.rootfolder, the pod id
 * and the context path to ProjectForlderFinder, moves the existing log into rootfolder/logs and
 * copies bundled resources into the destination folder. It then installs JVM-wide SSL defaults and
 * puts an execution id and machine id into the logging MDC. contextDestroyed calls the finder's
 * stopFileUpdaterRunning if a finder was created.
 */
package com.soldenor.lcpa.ap.rest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@WebListener
public class ContextListener implements ServletContextListener {
	/**
	 * Left null until contextInitialized creates it after the root-folder step, so every earlier
	 * step reports to System.out; contextDestroyed relies on it having been set.
	 */
	private static Logger LOGGER = null;
	private static final String appDestfolderKey = "app.destfolder";

	/**
	 * Static, so one finder is shared by all listener instances and reused if startup runs again;
	 * it stays null outside the OCI runtime, which contextDestroyed checks.
	 */
	private static ProjectForlderFinder projectForlderFinder;
	
	/**
	 * Becomes true only when the OCI SDK class can be loaded; it gates the folder search, log move
	 * and resource copy, and suppresses keystore load messages in getCustomTrustManager.
	 */
	private boolean ociRuntime = false;
	
	public void contextInitialized(ServletContextEvent event) {
		
		// When app.destfolder is absent or empty, the destination and temp path both default to
		// user.home/archive, which is created; the port properties are set only in this branch, so
		// an externally set destination leaves them as they are.
		if (System.getProperty(appDestfolderKey) == null || System.getProperty(appDestfolderKey).isEmpty()) {

			System.out.println("-- found "+appDestfolderKey+" property not set, setting to: "+System.getProperty("user.home") + File.separator + "archive");
			System.setProperty(appDestfolderKey, System.getProperty("user.home") + File.separator + "archive");
			new File(System.getProperty("user.home") + File.separator + "archive").mkdirs();
			System.setProperty("app.temppath", System.getProperty("user.home") + File.separator + "archive");

			System.setProperty("app.h2port", "8905");
			System.setProperty("app.portnumber", "8080");
		}

		//get a pod id
		
		String rootfolder = System.getProperty("app.rootfolder");
		// Read before the logger exists; getMacAddress prints its own failures.
		String macAddress = getMacAddress();
		// Kept as this placeholder when the host name can't be resolved; it is passed to the
		// folder finder and becomes part of the moved log file's name.
		String podID = "no-pod-id";
		
		try {
			podID = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			System.out.println("unable to get hostname! "+e1.getMessage());
		}

		String contextPath = event.getServletContext().getContextPath();
		
		//check for oci runtime
		try {
			// The class is only probed to detect the runtime; nothing from it is used.
			Class.forName("com.oracle.bmc.model.BmcException");
			ociRuntime = true;
		} catch (ClassNotFoundException e) {
			System.out.println("non-oci runtime. skipping dest folder search");
		}

		StringBuilder rootFolderLogBuffer = new StringBuilder(); 
		if (ociRuntime) {
			// The folder search needs a non-empty app.rootfolder; without one, the OCI branch
			// skips this and the log move below but still copies resources.
			if (rootfolder != null && !rootfolder.isEmpty()) {
				System.out.println("LAP - root folder set to: "+rootfolder +", podID: "+podID);
				if(projectForlderFinder == null) {
					projectForlderFinder = new ProjectForlderFinder();
				}				
				
				// Messages from the finder collect in rootFolderLogBuffer and are logged once the
				// logger exists.
				projectForlderFinder.findAndLockProjectFolder(rootFolderLogBuffer,rootfolder, podID, contextPath);
				
				// Points app.temppath at the exploded web application directory, where
				// setSSLManages then looks for the keystore file.
				System.setProperty("app.temppath", event.getServletContext().getRealPath("."));
			}
		}
		LOGGER = LoggerFactory.getLogger(ContextListener.class);
		if (rootFolderLogBuffer.length() > 0) {
			LOGGER.info("root folder log: "+rootFolderLogBuffer.toString());
		}
		
		// Must run after app.temppath is final, because the custom keystore path is built from it.
		setSSLManages();

		if(ociRuntime) {
			// move log to project dir  
				if (rootfolder != null && !rootfolder.isEmpty()) {
				try {
				    // The old log under the destination folder is renamed to
				    // lcpa-app-lap-<podID>_<yyyy-MM-dd>_<epoch millis>.log, so restarts on the
				    // same day don't collide; a failure to create the folder or move the file is
				    // printed and startup continues.
				    FileUtils.forceMkdir(new File(rootfolder + File.separator +"logs"));
				    //move previous log file to new log folder
					FileUtils.moveFile(new File(System.getProperty(appDestfolderKey)+ "/logs/lcpa_app.log"), new File(rootfolder + File.separator +"logs"+ File.separator + "lcpa-app-lap-"+podID+"_"+new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_"+System.currentTimeMillis()+".log"));

					
				} catch (IOException e) {
					System.out.println("unable to move log file! "+e.getMessage());
				}
				}

		    initResources(event.getServletContext().getRealPath("."));
		}

		// Add execution id and mac to mdc context
		MDC.put("executionID", Integer.toString(ThreadLocalRandom.current().nextInt(99999999)));
		// MDC values are per thread, so the random execution id (0 to 99999998) and the machine id
		// only appear on log lines written by the thread that runs startup.
		MDC.put("machineID", macAddress);
		System.setProperty("https.protocols", "TLSv1.2");
		LOGGER.info("AP Web app context initialized.");
	}
	
	/**
	 * Writes a fresh upper-case random UUID to the path, creating or overwriting the file; an I/O
	 * error returns false instead of throwing, and initResources only prints the result.
	 */
	private boolean createNewUUI(final String archFilePath) {
		try {
			FileUtils.writeStringToFile(new File(archFilePath), UUID.randomUUID().toString().toUpperCase(), "UTF8");
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the bundled executable and key file from the exploded web application into
	 * app.destfolder, copies the H2 jar from catalina.home/lib into its lib subfolder, and creates
	 * a config subfolder if needed. When config/archive.id is missing, the two H2 database files
	 * are deleted before a new id is written. All steps share one try block, so a failed copy
	 * skips the rest; the error is printed, not rethrown.
	 */
	private void initResources(String extractedWarPath) {
		try {
			System.out.println("---- context path: '"+extractedWarPath+"', project folder: '"+System.getProperty("app.destfolder")+"'");
			
			//TODO: hard coded filename - read name from config file
			File exeFile = new File(extractedWarPath + File.separator + "Soldenor-Archive.exe");
			File secretKey = new File(extractedWarPath + File.separator + "propkey");

			FileUtils.copyFileToDirectory(exeFile, new File(System.getProperty(appDestfolderKey)));
			FileUtils.copyFileToDirectory(secretKey, new File(System.getProperty(appDestfolderKey)));
			
			//sub folders
			FileUtils.forceMkdir(new File(System.getProperty(appDestfolderKey) + File.separator + "lib"));

			// copy over h2 jar
			//TODO: hard coded filename - read name from config file
			File h2jar = new File(System.getProperty("catalina.home") + File.separator + "lib/h2-2.1.212.jar");
			FileUtils.copyFileToDirectory(h2jar, new File(System.getProperty(appDestfolderKey) + File.separator + "lib"));

			if (!new File(System.getProperty(appDestfolderKey) + File.separator + "config").exists()) {
				FileUtils.forceMkdir(new File(System.getProperty(appDestfolderKey) + File.separator + "config"));
			}
			
			//archive.id doesn't exist, create it and reset h2 databases 
			if (!new File(System.getProperty(appDestfolderKey) + File.separator + "config" + File.separator + "archive.id").exists()) {
				//delete h2 databases
				//TODO: hard coded filename - read db filenames from config file
				new File(System.getProperty(appDestfolderKey) + "/archive_db.h2.db").delete();
				// Delete results are ignored, so a database file that doesn't exist is not an
				// error.
				new File(System.getProperty(appDestfolderKey) + "/archive_info_db.h2.db").delete();
				//create new archive id entry
				System.out.println("creating new archive.id file, result: "+createNewUUI(System.getProperty(appDestfolderKey) + File.separator + "config" + File.separator + "archive.id"));
			}

		} catch (IOException e) {
			System.out.println("unable to copy resources!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the path strings of every non-directory entry up to depth levels below dir; depth 0
	 * visits only dir itself. Try-with-resources closes the walk's directory handles.
	 */
	public Set<String> listFilesUsingFileWalk(String dir, int depth) throws IOException {
	    try (Stream<Path> stream = Files.walk(Paths.get(dir), depth)) {
	        return stream
	          .filter(file -> !Files.isDirectory(file))
	          .map(Path::toFile)
	          .map(File::toString)
	          .collect(Collectors.toSet());
	    }
	}

	/**
	 * Safe to call only after contextInitialized has set LOGGER.
	 */
	public void contextDestroyed(final ServletContextEvent arg0) {
		LOGGER.info("AP Web app context destroyed.");
		// only created in the oci runtime
		if (projectForlderFinder != null) {
			projectForlderFinder.stopFileUpdaterRunning();
		}

	}
	
	/**
	 * Returns the hardware address of the first interface in enumeration order that reports one,
	 * as upper-case hex without separators (bytes 0x00, 0x1A, 0xFF give "001AFF"). Returns
	 * "unsupported" when no interface reports an address, and an empty string when the lookup
	 * throws.
	 */
	private String getMacAddress() {
		byte[] mac = null;
		String macString = "";
		try {
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface.getByInetAddress(ip);
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.getHardwareAddress() != null) {
					mac = ni.getHardwareAddress();
					break;
				}
			}

			if (mac == null) {
				return "unsupported";
			}

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], ""));
			}
			macString =  sb.toString();
		} catch (UnknownHostException | SocketException e) {
			// the logger is not initialized yet at this point
			System.out.println("unable to get mac address! "+e.getMessage());
		}
		
		return macString;
	}
	
	
	/**
	 * Installs JVM-wide defaults: a hostname verifier that accepts only the name "localhost", and
	 * a TLSv1.2 context whose trust manager tries the keystore at
	 * app.temppath/archiving-soldenor-com before the JVM's default trust store. The verifier is
	 * set first, so it stays in place even if building the context fails; such failures are only
	 * printed.
	 */
	private void setSSLManages() {
		try {			
			HttpsURLConnection
		          .setDefaultHostnameVerifier(new HostnameVerifier() {

		              @Override
		              public boolean verify(String hostname, SSLSession sslSession) {

		                  if(hostname.equals("localhost"))
		                      return true;
		                  return false;
		              }
		          });			
						
			final X509TrustManager defaultTrustManager = getDefaultTrustManager();
			// Null when the keystore file can't be read.
			final X509TrustManager customTrustManager = getCustomTrustManager(System.getProperty("app.temppath") + File.separator + "archiving-soldenor-com");
			
			X509TrustManager customTm = new X509TrustManager() {

		        @Override 
		        public X509Certificate[] getAcceptedIssuers() {
		        	// Only issuers from the default store are advertised, even though the custom
		        	// store may accept other chains.
		        	return defaultTrustManager.getAcceptedIssuers();
		        }

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {																
					try {
						
						// If the custom manager is null, the resulting NullPointerException is
						// caught as well, so without a keystore only the default trust check
						// applies.
						customTrustManager.checkServerTrusted(chain, authType);
					} catch (Exception e) {
						defaultTrustManager.checkServerTrusted(chain, authType);					      
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					defaultTrustManager.checkClientTrusted(chain, authType);
				}		
			};
	
			//make custom ssl context
			SSLContext sslContext = null;			
			sslContext = SSLContext.getInstance("TLSv1.2");
			// No key managers are given, so connections made with this context present no client
			// certificate.
			sslContext.init(null, new TrustManager[]{customTm}, null);
			SSLContext.setDefault(sslContext);
				
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());			
			
		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | CertificateException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * A null KeyStore makes the factory load the JVM's default trust store; returns its first X509
	 * manager, or null if there is none.
	 */
	private X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		 
		for (TrustManager tm : tmf.getTrustManagers()) {
		    if (tm instanceof X509TrustManager) {
		        return (X509TrustManager) tm;
		    }
		}			
		return null;		
	}
	
	/**
	 * Loads the file with the platform's default keystore type and builds a trust manager from it.
	 * Returns null when the file can't be opened or read, printing the error only outside OCI;
	 * certificate and keystore errors propagate to setSSLManages.
	 */
	private X509TrustManager getCustomTrustManager(String keyStoreLocation) throws NoSuchAlgorithmException, KeyStoreException, CertificateException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		try (FileInputStream myKeys = new FileInputStream(keyStoreLocation)) {
		    KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        myTrustStore.load(myKeys, "123456".toCharArray());
	        tmf.init(myTrustStore);
		} catch (IOException e) {
			if(!ociRuntime) {
				System.out.println("--Error loading keystore file:"+keyStoreLocation);
				e.printStackTrace();
			}
			return null;
		}
		
	    for (TrustManager tm : tmf.getTrustManagers()) {
	        if (tm instanceof X509TrustManager) {
	            return (X509TrustManager) tm;
	        }
	    }
	    System.out.println("--getCustomTrustManager null!");
	    return null; 
	}	
}
