package com.solrator.toolkit.smproxy;

/**
 * Enumeration of configurations for use of proxy
 *
 */
public enum ProxyOrder {
  /**
   * Attempt to connect to SMProxy first, then attempt a direct SSL connection.
   */
  PROXYFIRST,

  /**
   * Attempt to connect to directly first, then attempt to connect via SMProxy.
   */
  PROXYLAST,

  /**
   * Never attempt an SMProxy connection.
   */
  NEVERPROXY,

  /**
   * Always use the configured SMProxy
   */
  ALWAYSPROXY
}
