/*
 * Declares hooks for contributing extra environment entries to a directory connection.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Map;

public abstract class AuthenticationType { 

     abstract String getDefaultName(); 
     abstract Map getEnvironment();
     abstract Map removeEnvironment(Map env); 

}
