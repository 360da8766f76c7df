package com.solrator.toolkit.x509.directory;

import java.util.Map;

public abstract class AuthenticationType { 

     abstract String getName(); 
     abstract Map getEnvironment();
     abstract Map applyEnvironment(Map env); 

}
