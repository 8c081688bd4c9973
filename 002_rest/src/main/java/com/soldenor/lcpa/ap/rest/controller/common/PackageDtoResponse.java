/*
 * Holds a private key and leaf string pair, with no accessors.
 */
package com.soldenor.lcpa.ap.rest.controller.common;

public class PackageDtoResponse {
  private String key;

  private String leaf;

}
