package com.soldenor.lcpa.ap.rest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support the web-based oauth2 configuration. This servlet redirects traffic
 * with the "code" query parameter to the oauth token endpoint.
 *
 */
public class CallbackServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(CallbackServlet.class);
    
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
			response.sendRedirect("/rest/sa/config/getoauthtoken?code="+URLEncoder.encode(String.valueOf(request.getParameter("code")), StandardCharsets.UTF_8));
		} catch (IOException e) {
			LOGGER.error("Unable to redirect", e);
		}
    }
	
}
