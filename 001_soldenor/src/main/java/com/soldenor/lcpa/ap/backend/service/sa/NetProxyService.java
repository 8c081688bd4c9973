package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.service.LocalKeyStore;
import com.soldenor.lcpa.archive.apiclient.ProxySettings;
import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NetProxyService implements ProxySettingsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetProxyService.class);

    @Autowired
    LocalKeyStore keyStore;

    @Autowired
    DynamicProxyService dynamicProxyService;

    // state that will track if any of the Proxy config values fields is changed or not.
    int hash = -1;

    /**
     * Any value other than false, in any letter case, makes getProxyAddress return null. The port,
     * user and password getters are not affected.
     */
    @Value("${disableProxyForInstanceCalls:false}")
    public String disableProxyForInstanceCalls;

    /**
     * The same pattern holds for all four setters. Only a non-null value that differs from the
     * stored key sets hash to -1. Passing null still overwrites the key but leaves the hash as it
     * was.
     */
    public boolean setProxyAddress(String address) {

        if (address != null) {
            if (!address.equals(keyStore.getValue("proxyaddress"))) {
                hash = -1;
            }
        }

        keyStore.setValue("proxyaddress", address);

        return true;
    }

    public boolean setProxyPort(String port) {
        if ((port != null)) {
            if (!port.equals(keyStore.getValue("proxyport"))) {
                hash = -1;
            }
        }

        keyStore.setValue("proxyport", port);

        return true;
    }

    public boolean setUserName(String userName) {
        if (userName != null) {
            if (!userName.equals(keyStore.getValue("userName"))) {
                hash = -1;
            }
        }

        keyStore.setValue("userName", userName);

        return true;
    }

    public boolean setPassword(String password) {

        if (password != null) {
            if (!password.equals(keyStore.getValue("password"))) {
                hash = -1;
            }
        }

        keyStore.setValue("password", password);

        return true;
    }

    public ProxySettings getProxyConfig() {

        // When no address is stored, the returned settings have every field null. With an address
        // but no port, DynamicProxyService.setProxy runs first, and parseInt then throws
        // NumberFormatException if the port key is still null or not numeric.
        ProxySettings config = new ProxySettings();

        config.setProxyAddress(keyStore.getValue("proxyaddress"));

        if (config.getProxyAddress() == null) {
            return config;
        }

        if (keyStore.getValue("proxyport") == null) {
            //set the proxy if port is null
            dynamicProxyService.setProxy();
        }
        config.setProxyPort(Integer.parseInt(keyStore.getValue("proxyport")));

        config.setUserName(keyStore.getValue("userName"));

        config.setPassword(keyStore.getValue("password"));

        return config;

    }

    /**
     * The hash is not reset here, so lastValuesHash keeps its old value until a setter or
     * updateHash runs.
     */
    public void clearProxyConfig() {
        keyStore.clear("proxyaddress");
        keyStore.clear("proxyport");
        keyStore.clear("userName");
        keyStore.clear("password");
    }

    public boolean isInternetAcees(Proxy proxy) {

        boolean connectionStatus = false;

        Socket soc;

        // With a pre-decrement from 2, the condition is 1 > 0 on the first pass and 0 > 0 on the
        // second, so one connection attempt is made.
        int tryCount = 2;

        while (--tryCount > 0 && !connectionStatus) {
            try {

                if (proxy == null) {
                    soc = new Socket();
                } else {
                    soc = new Socket(proxy);
                }

                try {

                    // Uses a ten second connect timeout. Any failure, such as an unknown host,
                    // goes to the catch below and leaves the result false.
                    soc.connect(new InetSocketAddress("www.oracle.com", 80), 10000);

                    // if above line successfully create the connection then it will pass-through otherwise it will goto
                    // catch block.
                    connectionStatus = true;

                    if (proxy == null) {
                        LOGGER.info("direct internet access detected.");
                    }

                } finally {
                    if (soc != null) {
                        soc.close();
                    }
                }

            }
            // the host is not available or the network is not present.
            catch (Exception e) {
                LOGGER.debug("unable to check internet access!", e);
            }
        }

        return connectionStatus;

    }

    public boolean isInternetAcees() {

        return isInternetAcees(null);
    }

    public void detectProxy() {

        // check if proxy is already configured.
        if (getProxyConfig().getProxyAddress() != null) {
            return;
        }

        // check if internet is working without proxy.
        if (isInternetAcees()) {
            return;
        }

        List<Proxy> proxies = null;

        // get list of proxies.
        try {
            proxies = ProxySelector.getDefault().select((new URI("http://www.oracle.com")));
        } catch (URISyntaxException e) {
            LOGGER.warn("unable to list proxy.", e);
        }

        if (proxies == null) {
            return;
        }

        Iterator<Proxy> iter = proxies.iterator();

        Proxy proxy;

        while (iter.hasNext()) {
            proxy = iter.next();
            // A DIRECT entry has no address. Seeing one clears every stored proxy key, and the
            // loop moves on to the next entry.
            InetSocketAddress addr = (InetSocketAddress) proxy.address();
            if (addr == null) {
                LOGGER.info("No Proxy detected.");
                // we need to clear up the proxy values as we are not detecting any proxy.
                clearProxyConfig();
            } else if (("HTTPS".equalsIgnoreCase(proxy.type().name())) || ("HTTP".equalsIgnoreCase(proxy.type().name()))) {
                // HTTP-type entries are probed here and SOCKS entries are passed over. The first
                // one that reaches the test host is stored as address and port, which ends the
                // loop.
                LOGGER.debug("checking proxy: " + addr.getHostName() + ", port: " + addr.getPort());
                if (isInternetAcees(proxy)) {
                    LOGGER.info("working proxy found: " + addr.getHostName() + ", port: " + addr.getPort());
                    setProxyAddress(addr.getHostName());
                    setProxyPort("" + addr.getPort());
                    break;
                }
            }
        }
    }

    /* ====================================================================================================================
       PROXY SETTINGS PROVIDER IMPLEMENTATION
       ====================================================================================================================*/

    @Override
    public String getProxyAddress() {

        if (disableProxyForInstanceCalls.equalsIgnoreCase("false") == false) {
            LOGGER.info("no proxy settings for instance calls");
            return null;
        }
        return getProxyConfig().getProxyAddress();
    }

    @Override
    public Integer getProxyPort() {
        return getProxyConfig().getProxyPort();
    }

    @Override
    public String getUserName() {
        return getProxyConfig().getUserName();
    }

    @Override
    public String getPassword() {
        return getProxyConfig().getPassword();
    }

    /**
     * @return last hash.
     */
    public int lastValuesHash() {

        if (hash == -1) {
            // one of the proxy field is changed. So, we need to update the hash.
            updateHash();
        }
        return hash;
    }

    public void updateHash() {

        // Sums the hash codes of user name, password and address plus the port number, and int
        // overflow wraps. Example: with no address stored getProxyConfig leaves every field null,
        // so the hash is 0. A sum that happens to be -1 looks like the stale marker, and then each
        // lastValuesHash call recomputes it.
        hash = 0;

        ProxySettings proxyConfig = getProxyConfig();

        if (proxyConfig.getUserName() != null) {
            hash = hash + proxyConfig.getUserName().hashCode();
        }

        if (proxyConfig.getPassword() != null) {
            hash = hash + proxyConfig.getPassword().hashCode();
        }

        if (proxyConfig.getProxyAddress() != null) {
            hash = hash + proxyConfig.getProxyAddress().hashCode();
        }

        if (proxyConfig.getProxyPort() != null) {
            hash = hash + proxyConfig.getProxyPort().intValue();
        }
    }
}
