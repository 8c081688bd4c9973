/*
 * Runs once at Spring startup, after injection, through afterPropertiesSet, and sets up
 * process-wide state the rest of the application reads. It can raise log4j levels and stores the
 * jar revisions and, for LAP, the exe version as system properties. It then fixes the
 * RuntimeProduct: LAP when a marker class is on the classpath, otherwise app.product or AA, with
 * an optional forced override. After handing the application context to AutowireHelper, it starts
 * delayed background threads for folder history, proxy detection and database indexing. It finally
 * replaces the JVM default HTTPS hostname verifier and SSL context. The product must be set first,
 * because the proxy thread and the SSL setup both branch on it.
 */
package com.soldenor.lcpa.ap.backend.utils.properties;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.service.DbIndexingService;
import com.soldenor.lcpa.ap.backend.service.FolderHistoryService;
import com.soldenor.lcpa.ap.backend.service.PerformanceDataTestService;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.ap.backend.service.sa.NetProxyService;
import com.soldenor.lcpa.ap.backend.utils.AutowireHelper;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.kichik.pecoff4j.PE;
import com.kichik.pecoff4j.ResourceDirectory;
import com.kichik.pecoff4j.ResourceEntry;
import com.kichik.pecoff4j.constant.ResourceType;
import com.kichik.pecoff4j.io.PEParser;
import com.kichik.pecoff4j.io.ResourceParser;
import com.kichik.pecoff4j.resources.StringFileInfo;
import com.kichik.pecoff4j.resources.StringTable;
import com.kichik.pecoff4j.resources.VersionInfo;
import com.kichik.pecoff4j.util.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class InitProperties implements InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(InitProperties.class);

	@Autowired
	private ApplicationContext appContext;

	@Autowired
	PerformanceDataTestService performanceDataTestService;

	@Autowired
	FolderHistoryService folderHistoryService;

	@Autowired
	DbIndexingService dbIndexingService;

	@Autowired
	NetProxyService netProxyService;

	/**
	 * The logging flags count only if the text is true in any letter case; the default is false.
	 */
	@Value("${enableDebugLogging:false}")
	public String enableDebugLogging;

	@Value("${enableDebugLoggingSpringHibernate:false}")
	public String enableDebugLoggingSpringHibernate;
	
	/**
	 * SSL checks stay on only for the exact lowercase text false; any other value turns them off.
	 */
	@Value("${disable_ssl_host_verification:false}")
	public String disableSslHostVerification;
	
	/**
	 * The default text false means no override; any other value must match a product display name
	 * to take effect.
	 */
	@Value("${force_product_name:false}")
	public String forceProductName;
	
	/**
	 * Directory in which the extra truststore file for HTTPS checks is looked for.
	 */
	@Value("${app.temppath}")
	private String temppath;
	
	public void init() {

		if (new Boolean(enableDebugLogging)) {
			// Assumes log4j2 core is the logging backend. If a name has no logger configured,
			// getLoggerConfig returns the closest configured ancestor, possibly root, and that
			// config gets the DEBUG level instead.
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration config = ctx.getConfiguration();

			LoggerConfig loggerConfig = config.getLoggerConfig("com.soldenor.lcpa");
			loggerConfig.setLevel(Level.DEBUG);

			if (new Boolean(enableDebugLoggingSpringHibernate)) {
				loggerConfig = config.getLoggerConfig("org.springframework");
				loggerConfig.setLevel(Level.DEBUG);
				loggerConfig = config.getLoggerConfig("org.hibernate");
				loggerConfig.setLevel(Level.DEBUG);
			}

			loggerConfig = config.getLoggerConfig("com.soldenor.nsis");
			loggerConfig.setLevel(Level.DEBUG);

			// ensure new log level is applied to previously created loggers
			ctx.updateLoggers();
		}

		// Save revision no. of ar and ap projects
		System.setProperty("ar-rev-in-ap", getComponentRevision(Document.class));
		// Each value comes from the manifest of the jar holding the given class and is empty when
		// the class was not loaded from a jar.
		System.setProperty("ap-revision", getComponentRevision(DocumentService.class));

		try {

			// check if LAP library is on classpath
			Class.forName("com.oracle.bmc.model.BmcException");

			// On the LAP path exe-version is set as well; on other products it stays unset and the
			// log line below prints null for it.
			RuntimeProduct.setProduct(SupportedProducts.LAP);

			System.setProperty("exe-version", getExeVersion());

			// LAP uses the API buffer
			System.setProperty("app.apibuffer", "true");

		} catch (ClassNotFoundException e) {

			if (System.getProperty("app.product") != null && !System.getProperty("app.product").equals("")) {

				// Used only when the marker class is missing and app.product is set to a non-empty
				// value.
				RuntimeProduct.setProduct(SupportedProducts.findByDisplayName(System.getProperty("app.product")));

			} else {
				RuntimeProduct.setProduct(SupportedProducts.AA);
			}

		}

		// The override runs after detection, so it wins over both the marker class and
		// app.product.
		if (!"false".equalsIgnoreCase(forceProductName) && SupportedProducts.findByDisplayName(forceProductName) != null) {
			LOGGER.warn("forcing product to: {}", forceProductName);
			RuntimeProduct.setProduct(SupportedProducts.findByDisplayName(forceProductName));
		}

		RuntimeProduct.setProductVersion(System.getProperty("app.version"));

		LOGGER.info("AP - Initialization of properties. exe-version:" + System.getProperty("exe-version") + ", ap-revision:" + System.getProperty("ap-revision") + " product: " + RuntimeProduct.getProduct().getDisplayName() + ", exe ver: " + System.getProperty("app.version"));

		LOGGER.info("AP - JAVA: " + System.getProperty("java.version") + " | " + System.getProperty("java.vendor") + " | " + System.getProperty("java.home") + " | " + System.getProperty("java.vm.specification.version") + " | " + System.getProperty("java.vm.version"));

		LOGGER.info("AP - Initialization of properties. ar-rev-in-ap:" + System.getProperty("ar-rev-in-ap") + ", ap-revision:" + System.getProperty("ap-revision") + " product: " + RuntimeProduct.getProduct().getDisplayName() + ", exe ver: " + System.getProperty("app.version"));

		LOGGER.info("AP - JAVA: " + System.getProperty("java.version") + " | " + System.getProperty("java.vendor") + " | " + System.getProperty("java.home") + " | " + System.getProperty("java.vm.specification.version") + " | " + System.getProperty("java.vm.version"));

		// Initialize autowire helper with the application context
		AutowireHelper.getInstance().setApplicationContext(appContext);

		// Logged only when a destination folder is set and differs from the files folder.
		if (System.getProperty("app.destfolder") != null && !System.getProperty("app.destfolder").equals(System.getProperty("app.filesfolder"))) {
			LOGGER.info("AP - separate files folder: " + System.getProperty("app.filesfolder"));
		}

		// Check the folder history after a delay
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 15 seconds off the startup thread before checking folder history. An
					// interrupt is only logged, and any other exception ends just this thread.
					Thread.currentThread().sleep(15_000);
					folderHistoryService.checkFolderHistory();
				} catch (InterruptedException e) {
					LOGGER.error("context", e);
				}
			}
		}).start();

		// detect network proxy - only if configured as not LAP
		if (!RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
			// Proxy detection runs half a second after startup and only on non-LAP products.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.currentThread().sleep(500);
						netProxyService.detectProxy();
					} catch (InterruptedException e) {
						LOGGER.error("context", e);
					}
				}
			}).start();

		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// After a one-second delay, indexes are created, and then sequence info and
					// sequences are reset, in that order on one thread.
					Thread.currentThread().sleep(1_000);
					// create indexes
					dbIndexingService.createIndexes();
					dbIndexingService.restartSequencesInfo();
					dbIndexingService.restartSequences();
				} catch (InterruptedException e) {
					LOGGER.error("context", e);
				}
			}
		}).start();

		// Runs on the startup thread without delay, after the product has been decided.
		setSSLManages();
	}

	private X509TrustManager getDefaultTrustManager()
			throws NoSuchAlgorithmException, KeyStoreException {
		// Initialising with a null KeyStore makes the factory use the JVM default trust store. The
		// first X509 manager is returned, or null if none exists.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}

		return null;
	}

	private X509TrustManager getCustomTrustManager(String keyStoreLocation)
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Any IOException while opening or loading the keystore is logged and yields null.
		// checkServerTrusted then uses only the default trust manager.
		try (FileInputStream myKeys = new FileInputStream(keyStoreLocation)) {
			KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			myTrustStore.load(myKeys, "<keystore-password>".toCharArray());
			tmf.init(myTrustStore);
		} catch (IOException e) {
			LOGGER.error("Error loading keystore file '{}': {}", keyStoreLocation, e.getMessage());
			return null;
		}
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		return null;
	}
	
	private void setSSLManages() {

		// LAP leaves the JVM SSL defaults untouched.
		if (RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
			return;

		} else {
			try {
				final boolean verifySSLCertificates = disableSslHostVerification.equals("false");
				// The previous default verifier is captured before replacement, so verified
				// connections keep the platform's hostname check.
				final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

				HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession sslSession) {

						// With checks off, the hostname rule ignores the certificate: only the
						// literal name localhost passes, and every other host fails.
						if (verifySSLCertificates)
							// when certificates are verified, the hostname is checked by the platform default verifier
							return defaultHostnameVerifier.verify(hostname, sslSession);

						else if (hostname.equals("localhost"))
							return true;
						else
							return false;
					}
				});

				final X509TrustManager defaultTrustManager = getDefaultTrustManager();
				// The truststore is a fixed file name under temppath; when it is missing,
				// customTrustManager is null.
				final X509TrustManager customTrustManager = getCustomTrustManager(temppath + File.separator + "archiving-soldenor-com");

				X509TrustManager customTm = new X509TrustManager() {

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						// With checks off no issuers are advertised; otherwise the default trust
						// store's issuers are used.
						if (!verifySSLCertificates) {
							return new X509Certificate[0];
						} else {
							return defaultTrustManager.getAcceptedIssuers();
						}
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType)
							throws CertificateException {

						// With checks off, every server chain is accepted.
						if (!verifySSLCertificates) {
							return;
						}

						// fall back to the default trust manager if the custom keystore could not be loaded
						if (customTrustManager == null) {
							defaultTrustManager.checkServerTrusted(chain, authType);
							return;
						}

						// A chain the extra truststore rejects gets a second try against the
						// default trust store; only a failure there reaches the caller.
						try {
							customTrustManager.checkServerTrusted(chain, authType);
						} catch (CertificateException e) {
							defaultTrustManager.checkServerTrusted(chain, authType);
						}
					}

					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType)
							throws CertificateException {
						if (!verifySSLCertificates) {
							return;
						}
						// Client chains are only checked against the default trust store.
						defaultTrustManager.checkClientTrusted(chain, authType);
					}
				};

				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, new TrustManager[]{customTm}, null);
				// Setting both the SSLContext default and the HttpsURLConnection socket factory
				// makes every later HTTPS connection in the JVM use the custom trust manager. The
				// hostname verifier was replaced earlier, so a failure in these steps leaves it
				// changed while the SSL context stays the same.
				SSLContext.setDefault(sslContext);
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

			} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException
					| CertificateException e) {
				LOGGER.error("ssl config error", e);
			}
		}
	}	
	// search manifest file and take revision attribute or RevisionTime attribute
	private String getComponentRevision(Class<?> clazz) {

		String className = clazz.getSimpleName() + ".class";
		// For a class inside a jar this URL looks like
		// jar:file:/x/app.jar!/com/.../DocumentService.class; classes loaded from a directory give
		// a file: URL.
		String classPath = clazz.getResource(className).toString();

		// if classPath doesn't start with 'jar' it means it is NOT in the jar -> do not check
		if (!classPath.startsWith("jar"))
			return "";

		// Keeps everything up to and including the ! and appends the manifest entry, giving
		// jar:file:/x/app.jar!/META-INF/MANIFEST.MF.
		String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";

		try (InputStream manifestStream = new URL(manifestPath).openStream()) {
			Manifest manifest = new Manifest(manifestStream);
			Attributes attr = manifest.getMainAttributes();
			if (attr == null) {
				return "norev";
			}
			// Returns Revision, a slash, and RevisionTime without its first three characters. A
			// missing Revision attribute shows up as null before the slash.
			return attr.getValue("Revision") + "/" +
					(attr.getValue("RevisionTime") != null ? attr.getValue("RevisionTime").substring(3) : "no revision time");
		} catch (IOException e) {

			// A missing manifest only warns, other read errors are logged as errors, and both fall
			// through to an empty result.
			if (e instanceof FileNotFoundException) {
				LOGGER.warn("no MANIFEST.MF file found in jar: " + e.getMessage());
			} else {
				LOGGER.error("context", e);
			}
		}

		return "";
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after injection, so init can rely on the @Value fields and autowired
		// services being set.
		init();
	}

	public String getExeVersion() {

		String fileDescription = "";
		String productVersion = "";

		try {
			// Reads the Windows executable named Soldenor-Archive.exe from the app.destfolder
			// directory.
			PE pe = PEParser.parse(System.getProperty("app.destfolder") + File.separator + "Soldenor-Archive.exe");

			ResourceDirectory rd = pe.getImageData().getResourceTable();

			ResourceEntry[] entries = ResourceHelper.findResources(rd, ResourceType.VERSION_INFO);

			for (ResourceEntry entry : entries) {

				byte[] data = entry.getData();
				VersionInfo version = ResourceParser.readVersionInfo(data);

				StringFileInfo strings = version.getStringFileInfo();

				// Only the first string table of each version resource is read. When several
				// resources hold the keys, the last value found wins.
				StringTable table = strings.getTable(0);

				for (int j = 0; j < table.getCount(); j++) {
					if (table.getString(j).getKey().equals("FileDescription")) {
						fileDescription = table.getString(j).getValue();
					}
					if (table.getString(j).getKey().equals("ProductVersion")) {
						productVersion = table.getString(j).getValue();
					}
				}

			}
			// Joins the two values with a space, so an exe without these keys yields a single
			// space rather than an empty string.
			return fileDescription + " " + productVersion;
		} catch (IOException e) {
			LOGGER.error("Could not get exe version info", e);
		}

		// An IOException while parsing yields the empty string after logging.
		return "";
	}

}
