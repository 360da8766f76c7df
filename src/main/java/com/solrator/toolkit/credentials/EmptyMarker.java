/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.solrator.toolkit.credentials;

class EmptyMarker {
}
