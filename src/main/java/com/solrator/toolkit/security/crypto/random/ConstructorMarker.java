package com.solrator.toolkit.security.crypto.random;

/**
 * Marker type for the package-visible SampleBin constructor.
 */
class ConstructorMarker {}
