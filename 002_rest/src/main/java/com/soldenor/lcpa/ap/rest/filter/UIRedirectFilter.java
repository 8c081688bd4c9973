package com.soldenor.lcpa.ap.rest.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.WebUtils;

public class UIRedirectFilter implements Filter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        
        // getServletPath excludes the context path, so the prefix checks match paths inside the
        // application, and the redirect adds the context path back.
        String requestURI = request.getServletPath();
        
        if (requestURI.startsWith("/rest")) {
            response.addHeader("Pragma", "no-cache");
        }
        
        // In token mode, a non-empty token parameter is compared case-insensitively with
        // app.token. On a match the cookie is set and the request goes on to routing.
        if ("127.0.0.1".equals(System.getProperty("app.serveraddress", ""))
                && servletRequest.getParameter("token") != null && !servletRequest.getParameter("token").isEmpty()) {
            if (servletRequest.getParameter("token").equalsIgnoreCase(System.getProperty("app.token")) ){
                Cookie cookie = new Cookie("TOKEN"+System.getProperty("app.portnumber"), System.getProperty("app.token"));
                cookie.setPath("/");
                cookie.setHttpOnly(true);
                cookie.setMaxAge(-1);
                response.addCookie(cookie);
            }else{
                // A wrong token ends the request here without calling the chain or writing to the
                // response.
                return;
            }
        }else{
            // Requests without a token parameter fall back to the cookie. Outside token mode the
            // cookie lookup is not checked.
            Cookie cookie = WebUtils.getCookie(request, "TOKEN"+System.getProperty("app.portnumber"));
    
            if("127.0.0.1".equals(System.getProperty("app.serveraddress", ""))
                    && (cookie== null || !cookie.getValue().equalsIgnoreCase(System.getProperty("app.token")))){
                return;
            }
        }
        
        // An empty path, any path containing a dot and the listed prefixes go to the chain.
        // Example with context /app: /users?id=3 redirects to /app/?redirectUrl=/app/users&id=3,
        // so the query becomes separate parameters.
        if (requestURI.isEmpty() || requestURI.contains(".") || requestURI.startsWith("/rest") || requestURI.startsWith("/interval") || requestURI.startsWith("/sa/rest") || requestURI.startsWith("/dumpstack")) {
            // Call the next filter (continue request processing)
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            // No, it's a UI route. Redirect it to index.html and let UI deal with it
            response.sendRedirect(request.getContextPath() + "/?redirectUrl=" + request.getContextPath() + requestURI + (request.getQueryString() != null ? "&" + request.getQueryString() : ""));
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig arg0) throws ServletException {
    }
}
