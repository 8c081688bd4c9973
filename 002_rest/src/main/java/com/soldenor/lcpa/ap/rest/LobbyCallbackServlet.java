/*
 * Forwards a lobby authorization callback to REST endpoints by redirect. A POST sends code and
 * state to the token endpoint, and a GET sends error and error_description to the error endpoint.
 * Both handlers encode each value with the shared helper, and they log a failed redirect rather
 * than rethrow it.
 */
package com.soldenor.lcpa.ap.rest;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobbyCallbackServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(LobbyCallbackServlet.class);

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String authorizationCode = request.getParameter("code");
    String state = request.getParameter("state");

    try {
      // Encoding keeps characters such as & or = inside a value from splitting the query; for
      // example, a state of a&b is sent as a%26b.
      response.sendRedirect("/rest/sa/config/getlobbytoken?code=" + encode(authorizationCode) + "&state=" + encode(state));
    } catch (IOException e) {
      // The exception is only logged, so the method returns normally to the container.
      LOGGER.error("Unable to redirect", e);
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String error = request.getParameter("error");
    String errorDescription = request.getParameter("error_description");

    try {
      response.sendRedirect("/rest/sa/config/getlobbyerror?error=" + encode(error) + "&error_description=" + encode(errorDescription));
    } catch (IOException e) {
      LOGGER.error("Unable to redirect", e);
    }
  }

  // URL-encodes a query parameter value; a missing value becomes "null"
  private static String encode(String value) {
    return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
  }
}
