/*
 * Supplies RestTemplate instances for outbound HTTP calls using the proxy settings from
 * NetProxyService. getSimpleClientRestTemplate builds a fresh template on the JDK client on every
 * call. getRestTemplate keeps one template backed by Apache HttpClient and rebuilds it, closing
 * the old one, whenever the provider's lastValuesHash changes. Prototype scope gives each
 * injection point its own helper, so each one holds its own cached template and hash.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;

import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Scope("prototype")
public class RestTemplateHelper {

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes to set up a connection; the read timeout is 160000
     * ms, 160 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;
    private static final int READ_TIMEOUT = 160000;

    /**
     * Only the exact string "false", the default, lets getSimpleClientRestTemplate use the proxy;
     * any other value, including "False", skips it.
     */
    @Value("${diableProxyForAP:false}")
    public String diableProxyForAP;

    @Autowired
    private NetProxyService proxySettingsProvider;

    private RestTemplate restTemplateDirect;

    /**
     * Hash of the provider values the cached template was built from; it starts at 0 and
     * getRestTemplate compares it with lastValuesHash to decide whether to rebuild.
     */
    private int lastProxyHash = 0;

    private static final Logger LOGGER = LoggerFactory.getLogger(RestTemplateHelper.class);

    /**
     * Builds a RestTemplate on the plain JDK client, routed through the configured proxy unless it is disabled.
     */
    public RestTemplate getSimpleClientRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();

        if (proxySettingsProvider.getProxyAddress() != null && "false".equals(diableProxyForAP)) {
            // The socket opens a real TCP connection to the proxy only to read its resolved remote
            // address; try-with-resources closes it, and on IOException the factory keeps no
            // proxy, so requests go direct.
            try (Socket socket = new Socket(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort())) {
                requestFactory.setProxy(new Proxy(Proxy.Type.HTTP, socket.getRemoteSocketAddress()));
            } catch (IOException e) {
                LOGGER.warn("unable to set proxy!", e);
            }
        }
        return new RestTemplate(requestFactory);
    }

    /**
     * synchronized because restTemplateDirect and lastProxyHash are read and replaced together;
     * otherwise concurrent callers could build and close templates over each other.
     */
    public synchronized RestTemplate getRestTemplate() {
        // The cached template is reused until the provider's value hash changes; the replaced
        // one is closed.
        if (proxySettingsProvider.getProxyConfig().getProxyAddress() == null) {
            if (restTemplateDirect == null || lastProxyHash != proxySettingsProvider.lastValuesHash()) {
                closeRestTemplate(restTemplateDirect);
                restTemplateDirect = createRestTemplate();
                lastProxyHash = proxySettingsProvider.lastValuesHash();
            }
            return restTemplateDirect;
        }
        if (proxySettingsProvider != null) {

            if (lastProxyHash != proxySettingsProvider.lastValuesHash()) {
                closeRestTemplate(restTemplateDirect);
                restTemplateDirect = createRestTemplate();
                lastProxyHash = proxySettingsProvider.lastValuesHash();
            }
        }

        return restTemplateDirect;

    }

    private void closeRestTemplate(RestTemplate template) {
        // HttpComponentsClientHttpRequestFactory is a DisposableBean whose destroy closes its
        // HttpClient; null and other factories are left alone, and a failure is only logged.
        if (template != null && template.getRequestFactory() instanceof DisposableBean) {
            try {
                ((DisposableBean) template.getRequestFactory()).destroy();
            } catch (Exception e) {
                LOGGER.warn("unable to close http client!", e);
            }
        }
    }

    private RestTemplate createRestTemplate() {
        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory(createHttpClient(proxySettingsProvider));
        rf.setConnectTimeout(CONNECTION_TIMEOUT);
        rf.setReadTimeout(READ_TIMEOUT);
        return new RestTemplate(rf);
    }

    private CloseableHttpClient createHttpClient(ProxySettingsProvider proxySettingsProvider) {
        // This default client, built with JVM system properties, is returned only when the proxy
        // address and port are not both set; otherwise the proxied builder below replaces it.
        CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build();
        if (proxySettingsProvider != null) {
            if (proxySettingsProvider.getProxyAddress() != null && proxySettingsProvider.getProxyPort() != null) {
                LOGGER.debug("Using proxy(HttpClient): " + proxySettingsProvider.getProxyAddress() + ":" + proxySettingsProvider.getProxyPort());
                HttpClientBuilder httpBuilder = HttpClientBuilder.create().useSystemProperties().setProxy(new HttpHost(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()));
                // Credentials are scoped to the proxy host and port, so they are offered only to
                // the proxy, and only when a user name is set.
                if (proxySettingsProvider.getUserName() != null) {
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(
                            new AuthScope(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()),
                            new UsernamePasswordCredentials(proxySettingsProvider.getUserName(), proxySettingsProvider.getPassword()));
                    httpBuilder.setDefaultCredentialsProvider(credsProvider);
                }
                httpClient = httpBuilder.build();
            }
        }
        return httpClient;
    }

}
