package com.solrator.toolkit.x509.testlets;

/**
* @no.doc
* Empty package-private placeholder class.
*/
class EmptyTestletStub {
}
