/*
 * Answers GET requests with a text dump of every live thread's name, alive flag and stack frames,
 * one blank line between threads.
 */
package com.soldenor.lcpa.ap.rest;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpStackServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DumpStackServlet.class);
    
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        try (PrintWriter out = response.getWriter()) {
        	Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();            
            // Threads come from the getAllStackTraces snapshot, but frames are read again with
            // getStackTrace, so a thread that ended in between prints no frames.
            allStackTraces.keySet().forEach((t) -> {
                out.println(t.getName() + "\nIs Alive " + t.isAlive());                
                for(StackTraceElement s : t.getStackTrace()) {
                    out.println(s);
                }
                out.println();
            });
            
        } catch (IllegalStateException | IOException e) {
            // Failures are only logged.
            LOGGER.error(e.toString());
        }        
    }
}
