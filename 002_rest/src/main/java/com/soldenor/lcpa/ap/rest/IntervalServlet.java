/*
 * Lets HTTP clients drive page visibility and refresh timing on an NsisMessageService, then
 * answers with a small HTML page reporting how long handling took. POST is routed to the GET
 * handler. Each request first wires the service in through AutowireHelper, then applies the
 * hidden, closed and freeze parameters, then writes the response.
 */
package com.soldenor.lcpa.ap.rest;

import com.soldenor.lcpa.ap.backend.utils.AutowireHelper;
import com.soldenor.nsis.NsisMessageService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class IntervalServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(IntervalServlet.class);

    /**
     * doGet passes this field to AutowireHelper.autowire before any use.
     */
    @Autowired	private NsisMessageService nsis;

    /**
     * Exceptions from the GET handler are logged instead of reaching the container.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			doGet(req, resp);
		} catch (IOException | ServletException e) {
	        LOGGER.error("Unable to process POST request", e);
		}
	}   

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {    	
    	
    	final long start = System.currentTimeMillis();

    	AutowireHelper.autowire(this, nsis);
    	
        String hiddenValue = request.getParameter("hidden");
        String freezeValue = request.getParameter("freeze");
        String closedValue = request.getParameter("closed");
        
        boolean hidden = false;
        boolean freeze = false;
        boolean closed = false;

        // Each flag is true only for a case-insensitive "true"; any other value, such as "yes",
        // counts as false.
        if(freezeValue != null && freezeValue.equalsIgnoreCase("true")) {
            freeze = true;
        }
        if(hiddenValue != null && hiddenValue.equalsIgnoreCase("true")) {
            hidden = true;
        }
        if(closedValue != null && closedValue.equalsIgnoreCase("true")) {
            closed = true;
        }

        // hidden=true hides a visible page, and any other present value shows a hidden one;
        // leaving the parameter out keeps the current visibility.
        if(hiddenValue != null && hidden && nsis.isPageVisible()) {
            nsis.setPageVisible(false);
        }

        if(hiddenValue != null && !hidden && !nsis.isPageVisible()) {
            nsis.setPageVisible(true);
        }

        // closed=true wins over freeze: the page is hidden and waitForTabResponse runs before the
        // response is written. Otherwise freeze starts auto refresh, and with neither flag the
        // refresh time is updated.
        if(closedValue != null && closed) {
            nsis.setPageVisible(false);
            nsis.waitForTabResponse();
        } else if(freeze) {
            nsis.startAutoRefreshTime();
        } else {
            nsis.updateRefreshTime();
        }
        
        // Set response content type
        response.setContentType("text/html;charset=UTF-8");

        try (PrintWriter out = response.getWriter()) {
            out.println("<!DOCTYPE html>");
            out.println("<html><head>");
            out.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
            // Measured after all service calls, so the reported time includes any wait in
            // waitForTabResponse but not the writing of the page.
            String title = "processed in "+(System.currentTimeMillis()-start)+"ms";
            out.println("<title>"+title+"</title></head>");
            
            out.println("<body>");
            out.println("<h1>"+title+"</h1>");
            out.println("</body></html>");
        } catch (IllegalStateException | IOException e) {
            LOGGER.error("Unable to write response", e);
        }
    }
}
