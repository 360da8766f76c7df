package com.solrator.toolkit.util;

/**
 * The common type of the directory HTTP server's connection and request handlers. The handlers
 * write their status lines themselves, so no constant is shared here.
 */
interface HttpConstants {
}
