/*
 * Serves GET /authentication/csrf, returning the current CSRF token's header name, parameter name
 * and value as a map, or an empty map when no token can be found. resolveCsrfToken first checks
 * the request attributes that Spring Security's CSRF filter sets, then falls back to the optional
 * repository, which creates and saves a token if none is stored.
 */
package com.soldenor.lcpa.ap.rest.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authentication")
public class CsrfController {

    /**
     * Optional: without a repository bean this stays null, and only tokens already on the request
     * can be returned.
     */
    @Autowired(required = false)
    private CsrfTokenRepository csrfTokenRepository;


    @GetMapping(value = {"/csrf"})
    @ResponseBody
    public Map<String, String> csrf(HttpServletRequest request, HttpServletResponse response) {
        CsrfToken csrfToken = resolveCsrfToken(request, response);
        Map<String, String> csrf = new HashMap<>();
        if (csrfToken != null) {
            csrf.put("headerName", csrfToken.getHeaderName());
            csrf.put("parameterName", csrfToken.getParameterName());
            csrf.put("token", csrfToken.getToken());
        }
        return csrf;
    }

    private CsrfToken resolveCsrfToken(HttpServletRequest request, HttpServletResponse response) {
        // Spring Security stores the token under the CsrfToken class name and also under "_csrf",
        // so either attribute is enough.
        Object csrfToken = request.getAttribute(CsrfToken.class.getName());
        if (csrfToken instanceof CsrfToken) {
            return (CsrfToken) csrfToken;
        }

        csrfToken = request.getAttribute("_csrf");
        if (csrfToken instanceof CsrfToken) {
            return (CsrfToken) csrfToken;
        }

        // Without a repository there is nowhere to load or create a token, so the endpoint answers
        // with an empty map.
        if (csrfTokenRepository == null) {
            return null;
        }

        CsrfToken repositoryToken = csrfTokenRepository.loadToken(request);
        if (repositoryToken == null) {
            // Saving the new token lets a later loadToken for the same client find it instead of
            // generating a different one.
            repositoryToken = csrfTokenRepository.generateToken(request);
            csrfTokenRepository.saveToken(repositoryToken, request, response);
        }
        return repositoryToken;
    }
}
