/*
 * Sets up the program for a test. It lays out an install folder, points JVM-wide system properties
 * at it, runs ContextListener on a MockServletContext, refreshes one annotation context and wraps
 * it in MockMvc. Callers use the public fields to send requests and fetch beans, and close the
 * context when done.
 */
package com.soldenor.lcpa.ap.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.soldenor.lcpa.ap.rest.filter.UIRedirectFilter;
import com.soldenor.lcpa.ap.rest.security.MethodSecurityConfig;
import com.soldenor.lcpa.ap.rest.security.SecurityConfig;
import com.soldenor.lcpa.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Test support: the program as WebAppInitializer joins it (ContextListener first, then one context of
 * AppConfig, WebConfig and the security configuration), on a fresh install folder laid out as the
 * launcher does, with MockMvc through UIRedirectFilter and the security filter chain. Requests go to
 * the dispatcher's /rest mapping unless they name another servlet path.
 */
public final class ProgramContext implements AutoCloseable {

    public final Path destFolder;
    public final AnnotationConfigWebApplicationContext context;
    public final MockMvc mvc;

    private ProgramContext(Path destFolder, AnnotationConfigWebApplicationContext context, MockMvc mvc) {
        this.destFolder = destFolder;
        this.context = context;
        this.mvc = mvc;
    }

    /**
     * Files and properties are written first, so they exist when ContextListener and the refresh
     * run.
     */
    public static ProgramContext start(Path destFolder) throws Exception {
        Path runtime = destFolder.resolve("runtime");
        Files.createDirectories(destFolder.resolve("config"));
        Files.createDirectories(runtime.resolve("tomcat9/logs"));
        // A new uppercase random UUID on each start, so a reused folder gets a new archive.id
        // every time.
        Files.write(destFolder.resolve("config/archive.id"), UUID.randomUUID().toString().toUpperCase().getBytes(StandardCharsets.UTF_8));
        // 32 random bytes written as runtime/propkey, replaced on each start like archive.id.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(runtime.resolve("propkey"), key);
        // These are JVM-wide, so a later start in the same JVM replaces them and any code reading
        // them afterwards sees the newest folder.
        System.setProperty("app.destfolder", destFolder.toString());
        System.setProperty("app.filesfolder", destFolder.toString());
        System.setProperty("app.temppath", runtime.toString());
        System.setProperty("catalina.home", runtime.resolve("tomcat9").toString());
        // Keeps a port number already given to the JVM and falls back to 8080 otherwise.
        System.setProperty("app.portnumber", System.getProperty("app.portnumber", "8080"));

        MockServletContext servletContext = new MockServletContext();
        // ContextListener is initialized on the mock servlet context before the Spring context
        // exists.
        new ContextListener().contextInitialized(new ServletContextEvent(servletContext));
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(AppConfig.class, WebConfig.class, SecurityConfig.class, MethodSecurityConfig.class);
        context.setServletContext(servletContext);
        context.refresh();
        // Published as the root web context after refresh, so code that looks it up through the
        // servlet context finds it.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        // UIRedirectFilter runs before the security filter chain on every request.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(new UIRedirectFilter(), context.getBean("springSecurityFilterChain", Filter.class))
                .defaultRequest(get("/").servletPath("/rest"))
                .build();
        return new ProgramContext(destFolder, context, mvc);
    }

    @Override
    public void close() {
        // Only the Spring context is closed; the folder's files and the system properties set by
        // start remain.
        context.close();
    }
}
