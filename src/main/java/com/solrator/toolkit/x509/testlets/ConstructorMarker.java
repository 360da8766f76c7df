/*
 * Empty type passed as an extra argument to select the delegating constructors.
 */
package com.solrator.toolkit.x509.testlets;

class ConstructorMarker {
  ConstructorMarker() {}
}
