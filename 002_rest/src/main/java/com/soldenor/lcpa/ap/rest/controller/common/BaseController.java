/*
 * Shared helpers for REST controllers: each reads per-request state from Spring's thread-bound
 * holders, either the security context for the signed-in user and role or the request attributes
 * for the client address and request. Subclasses call these helpers from their handler methods, so
 * the helpers work only on a thread that is serving a request. A mapped exception handler turns a
 * DataIntegrityViolationException thrown by a handler of this controller or its subclasses into a
 * RestResponse with code "1" and HTTP status 500.
 */
package com.soldenor.lcpa.ap.rest.controller.common;

import com.soldenor.lcpa.ap.backend.dto.UserDto;
import com.soldenor.lcpa.ap.backend.dto.enums.Role;
import com.soldenor.lcpa.ap.rest.security.UserAuthentication;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
public class BaseController {

    private HttpServletRequest getRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // current thread, so this works only inside request handling; the cast expects a servlet
        // request.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return attr.getRequest();
    }

    protected UserDto getAuthUser() {
        UserDto result = null;
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Gives null unless the authentication is this application's UserAuthentication and is
        // marked authenticated, so anonymous or other token types yield null.
        if (authentication != null && authentication instanceof UserAuthentication && authentication.isAuthenticated()){
            result = ((UserAuthentication)authentication).getDetails();
        }
        return result;
    }

    protected String getClientIp() {
        HttpServletRequest request = getRequest();

        // The forwarded header, when present, is returned as-is; behind several proxies it can
        // hold a comma-separated list rather than a single address.
        String ipAddress = request.getHeader("X-FORWARDED-FOR");
        if (ipAddress == null) {
            ipAddress = request.getRemoteAddr();
        }

        return ipAddress;
    }

    protected HttpServletResponse setFileName(HttpServletResponse response, String filename) {
        // Sets an XML content type and an attachment header with the name in quotes, then returns
        // the same response object for chaining.
        response.setContentType("application/xml");
        response.setHeader("Content-Disposition","attachment; filename=\"" + filename + "\"");
        return response;
    }
    
    protected boolean isAdminRole() {
    	Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    	// Unlike getAuthUser, this does not consult isAuthenticated; it checks only the token type
    	// and whether the user's roles contain the business admin role.
    	return authentication instanceof UserAuthentication && ((UserAuthentication)authentication).getDetails().getUserRoles().contains(Role.LCPA_BIZNES_ADMIN);
    }

    /**
     * The zip entry name for a file: its own name, or that name with a numbered prefix ("(1) ",
     * "(2) ", ...) when an earlier entry already took it. The returned name is added to usedNames.
     */
    protected static String uniqueEntryName(Set<String> usedNames, String fileName) {
        String entryName = fileName;
        // Set.add returns false when the name is already present, so the loop tries the next
        // prefix; with "a.pdf" and "(1) a.pdf" used, a third "a.pdf" becomes "(2) a.pdf".
        for (int i = 1; !usedNames.add(entryName); i++) {
            entryName = "(" + i + ") " + fileName;
        }
        return entryName;
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public RestResponse handleException(Exception e)
    {
        // Code "1" marks failure as in the CRUD handlers, and the exception message follows the
        // "error. " prefix.
        RestResponse result = new RestResponse("1");
        result.setMessage("error. " + e.getMessage());
        return result;
    }
}
