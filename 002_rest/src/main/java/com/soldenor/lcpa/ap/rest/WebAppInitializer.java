package com.soldenor.lcpa.ap.rest;

import com.soldenor.lcpa.ap.rest.filter.UIRedirectFilter;
import com.soldenor.lcpa.ap.rest.security.MethodSecurityConfig;
import com.soldenor.lcpa.ap.rest.security.SecurityConfig;
import com.soldenor.lcpa.config.AppConfig;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the web application: one Spring context for the back end, the REST controllers and the
 * security, the REST dispatcher at /rest/*, the servlets the desktop launcher and the OAuth
 * callbacks call, and the filters. ContextListener is a @WebListener and runs before this.
 */
public class WebAppInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(AppConfig.class, WebConfig.class, SecurityConfig.class, MethodSecurityConfig.class);
        servletContext.addListener(new ContextLoaderListener(context));

        ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(context));
        dispatcher.addMapping("/rest/*");
        dispatcher.setLoadOnStartup(1);

        servletContext.addServlet("oauthCallback", CallbackServlet.class).addMapping("/sa/rest/config/getoauthtoken");
        servletContext.addServlet("lobbyCallback", LobbyCallbackServlet.class).addMapping("/sa/rest/config/getlobbytoken");
        servletContext.addServlet("interval", IntervalServlet.class).addMapping("/interval");
        servletContext.addServlet("dumpstack", DumpStackServlet.class).addMapping("/dumpstack");

        servletContext.addFilter("uiRedirectFilter", UIRedirectFilter.class).addMappingForUrlPatterns(null, false, "/*");
        servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain", context))
                .addMappingForUrlPatterns(null, false, "/*");
    }
}
