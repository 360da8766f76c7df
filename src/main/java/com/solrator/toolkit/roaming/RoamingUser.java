/*
 * Moves a user's roaming profile between a local User session and the roaming server. login
 * fetches the user's files with RoamingFileRetriever and logs the User in from the profile bytes;
 * if that login rewrote the profile, it uploads the new bytes. Several operations share one
 * pattern. Each points the User's credential writer at an in-memory StreamProfileWriter and lets
 * the User change the profile. The captured bytes then go to the server through a
 * RoamingFileUpdater, which is named "ssl.log" when SSL logging is on. register, create and
 * recover build a temporary User; the other operations act on the shared user field, which login
 * must have set up.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.CredentialRecoverer;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.credentials.StreamProfileWriter;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyException;
import java.security.cert.CertificateException;

public final class RoamingUser {

    private String profileName = null;
    private RoamingConfiguration configuration;
    private User user;
    private String userName = null;
    private byte[] profile = null;
    private EntrustFiles requestedFiles = null;
    private boolean sslLog = false;

    /**
     * Providers are set up before the configuration and User are built, and the same profile name
     * feeds both of them.
     */
    public RoamingUser(String profileName) throws RoamingException,
    	FileNotFoundException, UserFatalException {
		
    	// Initialize the security providers.
    	Initializer.getInstance().setProviders();
    	
        this.profileName     = profileName;
        this.configuration   = new RoamingConfiguration(profileName);
        this.user            = new User();
        this.user.setConnections(profileName);
    }

    public byte[] getServerVersion(String userId) throws RoamingException, IOException {
    	// Only the configuration reaches the updater here; the other three arguments are null, so
    	// this call does not use the user field or need a login.
    	RoamingFileUpdater fileUpdater = new RoamingFileUpdater(configuration, null, null, null);
		return fileUpdater.getServerVersion(userId);
    }
        
    public int login(String userName, SecureStringBuffer password) 
    		throws RoamingException, IOException, CertificateException, 
    		UserBadPasswordException, UserFatalException, 
    		UserCertificateRevokedException {
    	
        this.userName          = userName;
        // The retriever receives the password and returns the full file set; login reads only the
        // roaming profile entry, and getRequestedFiles exposes the rest.
        requestedFiles  = new RoamingFileRetriever(this.userName, 
                configuration).retrieveFiles(password);
        profile = requestedFiles.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
        ByteArrayInputStream profileInputStream = new ByteArrayInputStream(profile);    
        StreamProfileReader spr = new StreamProfileReader(profileInputStream);         
        ByteArrayOutputStream profileOutputStream = new ByteArrayOutputStream();
        // This writer captures any profile the User writes during login; an empty buffer afterward
        // means nothing was written.
        StreamProfileWriter spw = new StreamProfileWriter(profileOutputStream, null, 0);

        user.setCredentialWriter(spw);

        int timeDifference = user.login(spr, password);

        byte[] updatedProfile = profileOutputStream.toByteArray();
        
        // Written bytes replace the cached profile and are uploaded. A UserNotLoggedInException
        // from the updater is ignored, so login still returns the time difference.
        if(updatedProfile.length > 0) {
            profile = updatedProfile;
            // If an update is required we will hit this code.
            
            try {
                RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);
                if(sslLog) {
                	rfu.setName("ssl.log");
                }
                
                rfu.update(profile);
            }
            catch(UserNotLoggedInException unlie) {
            }
        }
        profileInputStream.close();
        return timeDifference;
    }

    /**
     * Returns the bytes cached by login or a key update. Once the User is no longer logged in,
     * that cache is discarded, so it does not outlive the session.
     */
    public byte[] getProfile() throws UserNotLoggedInException {
        if(!isLoggedIn()) {
            profile = null;
        }

        return profile;
    }

    /**
     * Local state is cleared before user.logout runs, so it is gone even if that call throws
     * UserNotLoggedInException.
     */
    public void logout() throws UserNotLoggedInException {
        profile         = null;  
        userName        = null;
        requestedFiles  = null;
        user.logout();
    }

    public void register(String userId, String userPasswordInfo, SecureStringBuffer userPassword)
            throws UserCertificateRevokedException, UserFatalException,
            UserBadPasswordException, RoamingException, IOException {
    	
        User ru = new User(userId, userPassword, profileName );   	
        // userId also serves as the local profile file name; loadProfileFiles gathers that file
        // and its siblings.
        EntrustFiles files = loadProfileFiles(userId);

        try {
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, ru);
            if( sslLog) {
                rfu.setName("ssl.log");
            }
            rfu.setPasswordInfo( userPasswordInfo, userPassword, true );
            rfu.update(files);
        }
        catch( UserNotLoggedInException e ) {
            throw new UserFatalException("Could not register as user is not logged in");
        }
        finally {
            // Logging out in finally releases the temporary User whether or not the upload
            // succeeded; a not-logged-in error from logout is ignored.
            try{ ru.logout(); } catch(UserNotLoggedInException e ){};
        }
    }

    public void deregister() throws UserNotLoggedInException, RoamingException,
            IOException {
        RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);
        if (sslLog) {
            rfu.setName("ssl.log");
        }

        // Passes the name stored by login; after logout that field is null.
        rfu.deregister( userName );
    }

    public void create(String userPasswordInfo, SecureStringBuffer userPassword,
            CredentialCreator credentialCreator) throws RoamingException,
            IOException, UserBadPasswordException, UserFatalException,
            UserCertificateRevokedException, CertificateException, KeyException {
    	
        // A fresh User gets this profile's connections and an in-memory writer. Logging it in with
        // the creator produces the new profile bytes, which are uploaded together with the
        // password info.
        User u = new User();
        u.setConnections(this.profileName);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter spw = new StreamProfileWriter(baos, null, 0);
        u.setCredentialWriter(spw);    

        // This creates the user
        u.login(credentialCreator, userPassword);
        
        try {
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, u);

            if( sslLog) {
                rfu.setName("ssl.log");
            }
            
            rfu.setPasswordInfo(userPasswordInfo, userPassword, true);
            rfu.update(baos.toByteArray());
        }
        catch(UserNotLoggedInException e) {
            throw new UserFatalException("Could not create profile", e);
        }
        baos.close();
        // This logout is reached only after a successful upload; any failure above leaves by
        // exception first.
        try{ u.logout(); } catch(UserNotLoggedInException e ){};
    }

    public void recover(String userPasswordInfo, SecureStringBuffer userPassword,
            CredentialRecoverer profileRecoverer) throws RoamingException, IOException, UserBadPasswordException, UserFatalException,
            UserCertificateRevokedException, CertificateException, KeyException {
        
        // Follows the same flow as create, but logs the User in through the recoverer, so the
        // writer captures the recovered profile.
        User u = new User();
        u.setConnections(this.profileName);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter spw = new StreamProfileWriter(baos, null, 0);
        u.setCredentialWriter(spw);    

        // This will recover the user.
        u.login(profileRecoverer, userPassword);
        try {
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, u);

            if( sslLog) {
                rfu.setName("ssl.log");
            }
            
            rfu.setPasswordInfo(userPasswordInfo, userPassword, true);
            rfu.update(baos.toByteArray());
        }
        catch(UserNotLoggedInException e) {
            throw new UserFatalException("Could not recover profile", e);
        }
        baos.close();
        try{ u.logout(); } catch(UserNotLoggedInException e ){};
    }

    public void update(EntrustFiles ef) throws RoamingException, IOException {
        try {
            // Sends the caller's files unchanged under the shared user; a not-logged-in error is
            // rethrown as RoamingException.
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);
            if( sslLog) {
                rfu.setName("ssl.log");
            }
            rfu.update(ef);
        }
        catch( UserNotLoggedInException e ) {
            throw new RoamingException("Could not update files as the user is not logged in", e);
        }
    }

    public void updateAnother(String userId, EntrustFiles ef)  throws RoamingException, IOException, UserNotLoggedInException{
        // The check reads the shared user's verification certificate, so it can throw
        // UserNotLoggedInException before any files are sent under userId.
        if (! isPrivilegedUser() ) {
            throw new RoamingException("The user is not privileged to deregister another user.");
        }

        RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);
        if( sslLog) {
            rfu.setName("ssl.log");
        }
        rfu.updateNamedFiles(userId, ef);
    }

    public void changePassword(SecureStringBuffer oldPassword,
            SecureStringBuffer newPassword) throws RoamingException, IOException,
            UserBadPasswordException, UserFatalException,
            UserNotLoggedInException {
    	
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter spw = new StreamProfileWriter(baos, null, 0);
        user.setCredentialWriter(spw);

        // Only these copies go to the User and are wiped in finally, so the caller's buffers are
        // not wiped; the updater still receives the caller's newPassword.
        SecureStringBuffer oldP = new SecureStringBuffer(oldPassword);
        SecureStringBuffer newP = new SecureStringBuffer(newPassword);

        // First, change the password in the profile.
        user.changePassword(oldP, newP);

        try {            
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);
            if( sslLog) {
                rfu.setName("ssl.log");
            }

            // The password info passed is the userName stored by login, and the flag is false,
            // where register, create and recover pass true.
            rfu.setPasswordInfo(userName, newPassword, false);
            rfu.update(baos.toByteArray());
        }
        finally {
            oldP.wipe();
            newP.wipe();
        }
    }

    public boolean updateSigningKeys()
            throws UserNotLoggedInException, UserFatalException,
            UserBadPasswordException, IOException, RoamingException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter spw = new StreamProfileWriter(baos, null, 0);
        user.setCredentialWriter(spw);

        // First, change the signing keys in the profile.
        boolean isUpdated = user.updateSigningKeys();

        // When the User reports no update, nothing is sent and the cached profile is kept;
        // otherwise the new bytes replace the cache that getProfile returns.
        if(isUpdated) {
            profile = baos.toByteArray();
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);

            if( sslLog) {
                rfu.setName("ssl.log");
            }

            rfu.update(profile);

            return true;
        }
        
        return false;
    }

    public boolean updateEncryptionKeys()
            throws UserNotLoggedInException, UserFatalException,
            UserBadPasswordException, IOException, RoamingException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter spw = new StreamProfileWriter(baos, null, 0);
        user.setCredentialWriter(spw);

        // First, change the encryption keys in the profile.
        boolean isUpdated = user.updateEncryptionKeys();

        // Mirrors updateSigningKeys, but for encryption keys: only an actual update replaces the
        // cached profile and uploads it.
        if(isUpdated) {
            profile = baos.toByteArray();
            RoamingFileUpdater rfu = new RoamingFileUpdater(configuration, user);

            if( sslLog) {
                rfu.setName("ssl.log");
            }

            rfu.update(profile);
            return true;
        }
        return false;
    }

    public boolean signingKeyUpdateRequired() throws UserNotLoggedInException,
            UserBadPasswordException {
    	return user.signingKeyUpdateRequired();
    }

    public boolean encryptionKeyUpdateRequired() throws UserNotLoggedInException,
            UserBadPasswordException {
        return user.encryptionKeyUpdateRequired();
    }

    public boolean isLoggedIn() {
        return user.isLoggedIn();
    }

    public boolean sslLogEnabled() {
        return sslLog;
    }

    public EntrustFiles getRequestedFiles() {
        return requestedFiles;
    }

    public void enableSSLLog(boolean b) {
        sslLog = b;
    }

    /**
     * Loads each existing file that shares the profile's base name as a REPLACE entry. The base
     * keeps its dot: for "user.epf", index 4 gives "user.", and the names tried are "user.epf",
     * "user.pab" and so on. A name without a dot is rejected, missing files are skipped, and an
     * entry that fails to encode is dropped.
     */
    private EntrustFiles loadProfileFiles( String profileFileName ) throws RoamingException, IOException {
    	
        int index = profileFileName.lastIndexOf(".");
        if (index < 0) {
            throw new RoamingException("Invalid profile name");
        }        
        
        String extensionLessFileName = profileFileName.substring(0, index+1);
        ObjectID[] contentTypes = { 
        	EntrustFileContentType.entrustRoamingProfile,
            EntrustFileContentType.entrustRoamingPAB,
            EntrustFileContentType.entrustRoamingRecipList,
            EntrustFileContentType.entrustRoamingSLA,
            EntrustFileContentType.entrustRoamingPRV,
            EntrustFileContentType.entrustRoamingEOP,
            EntrustFileContentType.entrustRoamingCAPAB 
        };        
        // Matched by index with contentTypes, so the two arrays must keep the same length and
        // order.
        String[] extensions = { "epf", "pab", "erl", "sla", "ckl", "eao", "cpb" };
        EntrustFiles ef = new EntrustFiles();
        
        for(int i = 0; i < contentTypes.length; i++) {            
            String fileName = extensionLessFileName + extensions[i];
            File f = new File(fileName);
            
            if( f.isFile() ) {
                FileInputStream fis = new FileInputStream(fileName);
                byte[] fileBytes = new byte[ (int) f.length() ];
                fis.read(fileBytes);
                fis.close();
                OCTET_STRING octStr = new OCTET_STRING( RoamingFileUpdater.toIso8859Bytes(fileBytes));
                try {
                    EntrustFileDesc fd = new EntrustFileDesc(contentTypes[i], EntrustFileOperation.REPLACE, octStr);

                    ef.addFile(fd);
                }
                catch (CodingException ce) {
                    
                }                
            }
        }

        return ef;
    }

    /**
     * Checks only the verification certificate's policy list. A certificate without that extension
     * is treated as not privileged.
     */
    private boolean isPrivilegedUser() throws UserNotLoggedInException, RoamingException {
        X509Certificate cert = user.getVerificationCertificate();
        CertificatePolicies certPols;

        try {
           certPols = (CertificatePolicies) cert.getExtension(CertificatePolicies.oid);    
        }
        catch(X509ExtensionInitException e) {
            // An extension that cannot be parsed is raised as an error rather than treated as not
            // privileged.
            throw new RoamingException("Failed checking certificate policy. " + e.getMessage());
        }

        if (certPols == null) {
            return false;
        }

        String privilegedUserCertPolicyString = "1.2.840.113533.7.75.3";
        PolicyInformation[] policyInfo = certPols.getPolicyInformation();

        for( int i = 0; i < policyInfo.length; i++ ) {
            ObjectID oid = policyInfo[i].getPolicyIdentifier();

            // The identifier must equal this fixed string exactly; one matching policy entry is
            // enough to return true.
            if( oid.getID().compareTo(privilegedUserCertPolicyString) == 0) {
                return true;
            }
        }

        return false;
    }
}
