/*
 * Turns a certificate-definition record into a flat set of typed policy settings. The constructor
 * hands the record to loadSettings, which takes one of two routes. A definition named Encryption
 * or Verification that has no policy certificate gets a fixed built-in profile. Otherwise the
 * policy certificate is wrapped, the fields are reset through applyDefaults, and each field whose
 * attribute is present is overwritten by decoding that attribute's first value. The getters then
 * read the decoded values, getAttribute and getEncodedCertDefnPolicyCert reach into the wrapped
 * certificate, and toString renders the settings under their cd_ names.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Date;

public class EntrustCertDefnSettings {

  /**
   * Compared case-insensitively with the definition name to pick a built-in profile when no policy
   * certificate is supplied; VERIFICATION_NAME below is used the same way.
   */
  private static final String ENCRYPTION_NAME = "Encryption";

  private static final String VERIFICATION_NAME = "Verification";

  /**
   * Identifier of the definition. Its name drives the profile choice, and it appears in toString
   * and in every error message, so loadSettings sets it before anything else.
   */
  private EntrustCertInfoId certDefn;

  /**
   * Distinguished name copied from the record; it is left as given, whichever route loadSettings
   * takes.
   */
  private Name policyCertDN;

  /**
   * Wrapped policy certificate whose attributes supply the settings. It stays null when a built-in
   * profile was applied, which makes getAttribute and getEncodedCertDefnPolicyCert return null.
   */
  private EntrustPolicyCertificate policyCert;

  // CertDefnPolicy Configuration Settings:
  private Integer lifetime;

  /**
   * Like lifetime and privKeyUsage, this is null after applyDefaults and only gets a value from a
   * matching INTEGER attribute; both built-in profiles also leave it null.
   */
  private Integer lifetimeDays;

  private Integer privKeyUsage;

  private boolean ignoreUserLife;

  private String publishPolicy;

  private boolean publishRevoked;

  private boolean publishExpired;

  private String publishDN;

  private boolean publishKeyUpd;

  /**
   * This and the other Boolean exclusion flags have three states. Null means applyDefaults left
   * the flag unset and no attribute was found, while both built-in profiles set FALSE explicitly.
   */
  private Boolean excPrivKeyUsage;

  private Boolean excBasicConst;

  private Boolean excCDP;

  private Boolean excEntVersInfo;

  private Boolean excSubjKeyId;

  private boolean excSubjAltName;

  private boolean excCertPol;

  private boolean cmpOverride;

  /**
   * Has three states like the exclusion flags: it stays null unless an attribute or a built-in
   * profile gives it a value.
   */
  private Boolean cmpUnknown;

  private boolean cmpEnforce;

  private boolean cmpLatestSign;

  private boolean cmpSignCMP;

  private boolean cmpPublish;

  private String keyType;

  private boolean keyBackup;

  private boolean keyClientGen;

  private String keyUsage;

  private String keyCSP;

  private boolean keyCSPProtect;

  private boolean keyCSPExport;

  /**
   * No default method assigns this, so it stays false unless the policy certificate carries the
   * matching attribute.
   */
  private boolean keyCSPForSCLO;

  private String pivContainer;

  /**
   * 50 under applyDefaults and 0 under both built-in profiles; otherwise it is read from an
   * INTEGER attribute.
   */
  private int updPercent;

  private boolean updDateEnabled;

  private Date updDate;

  // Subject-alt-name handling for CMP requests
  public String m_sanHandling;

  /**
   * All decoding happens here. Any failure in loadSettings surfaces as a CodingException, so no
   * partly filled object is handed out.
   */
  public EntrustCertDefnSettings(EntrustCertDefnInfo certDefn)
    throws CodingException {
    loadSettings(certDefn);
  }

  // CertDefn Information
  public EntrustCertInfoId getCertdefn() {
    return this.certDefn;
  }

  public Name getPolicycertdn() {
    return this.policyCertDN;
  }

  /**
   * Package-private access to the wrapped certificate under its base type; it returns null when a
   * built-in profile was applied.
   */
  AttributeCertificateBase getPolicyCert() {
    return this.policyCert;
  }

  /**
   * Returns null instead of failing when there is no policy certificate, so callers can query any
   * OID on either kind of definition.
   */
  public Attribute getAttribute(ObjectID oid) {
    if (this.policyCert == null) {
      return null;
    }
    return this.policyCert.getAttribute(oid);
  }

  // Certificate Lifetime Settings
  public Integer getLifetime() {
    return this.lifetime;
  }

  public Integer getLifetimeDays() {
    return this.lifetimeDays;
  }

  public Integer getPrivKeyUsage() {
    return this.privKeyUsage;
  }

  public boolean isIgnoreUserLife() {
    return this.ignoreUserLife;
  }

  // Certificate Publishing Settings
  public String getPublishPolicy() {
    return this.publishPolicy;
  }

  public boolean isPublishRevoked() {
    return this.publishRevoked;
  }

  public boolean isPublishExpired() {
    return this.publishExpired;
  }

  public String getPublishDN() {
    return this.publishDN;
  }

  public boolean isPublishKeyUpd() {
    return this.publishKeyUpd;
  }

  // Certificate Extension Exclusion Settings
  public Boolean getExcPrivKeyUsage() {
    // Null means neither a certificate attribute nor a built-in profile set the flag; callers must
    // check for null before unboxing.
    return this.excPrivKeyUsage;
  }

  public Boolean getExcBasicConst() {
    return this.excBasicConst;
  }

  public Boolean getExcCDP() {
    return this.excCDP;
  }

  public Boolean getExcEntVersInfo() {
    return this.excEntVersInfo;
  }

  public Boolean getExcSubjKeyId() {
    return this.excSubjKeyId;
  }

  public boolean isExcCertPol() {
    return this.excCertPol;
  }

  public boolean isExcSubjAltName() {
    return this.excSubjAltName;
  }

  // CMP Control Settings
  public boolean isCMPOverride() {
    return this.cmpOverride;
  }

  /**
   * May be null after applyDefaults when the attribute is absent, so it must not be unboxed
   * directly.
   */
  public Boolean getCMPUnknown() {
    return this.cmpUnknown;
  }

  public boolean isCMPEnforce() {
    return this.cmpEnforce;
  }

  public boolean isCMPLatestSign() {
    return this.cmpLatestSign;
  }

  public boolean isCMPSignCMP() {
    return this.cmpSignCMP;
  }

  public boolean isCMPPublish() {
    return this.cmpPublish;
  }

  // Key Generation Settings
  public String getKeyType() {
    return this.keyType;
  }

  public boolean isKeyBackup() {
    return this.keyBackup;
  }

  public boolean isKeyClientGen() {
    return this.keyClientGen;
  }

  public String getKeyUsage() {
    return this.keyUsage;
  }

  public String getKeyCSP() {
    return this.keyCSP;
  }

  public boolean isKeyCSPProtect() {
    return this.keyCSPProtect;
  }

  public boolean isKeyCSPForSCLO() {
    return this.keyCSPForSCLO;
  }

  public boolean isKeyCSPExport() {
    return this.keyCSPExport;
  }

  public String getPivContainer() {
    return pivContainer;
  }

  // Certificate Update Settings
  public int getUpdPercent() {
    // Plain int, so unlike the Integer settings there is no way to tell a decoded value from the
    // default.
    return this.updPercent;
  }

  public boolean isUpdDateEnabled() {
    return this.updDateEnabled;
  }

  public Date getUpdDate() {
    return this.updDate;
  }

  /**
   * Converts the settings object to a String. Each setting value is listed on a separate line under its
   * "cd_" setting name.
   * 
   * @return the settings as text.
   */
  @Override
  public String toString() {
    // Builds the text line by line; each appended line ends with a newline.
    StringBuffer buff = new StringBuffer();

    // Relies on certDefn having been set by loadSettings; the name, id and DN lines appear only
    // when those values are non-null.
    if (this.certDefn.getName() != null) {
      buff.append("certdefn.name = " + this.certDefn.getName() + "\n");
    }
    if (this.certDefn.getId() != null) {
      buff.append("certdefn.id = " + this.certDefn.getId() + "\n");
    }
    if (this.policyCertDN != null) {
      buff.append("policycertdn = " + this.policyCertDN + "\n");
    }

    buff.append("policycert - Actual Policy Values\n");
    buff.append("  Certificate Lifetime Settings\n");
    // Nullable settings get a line only when set. Primitive settings and the strings
    // publishPolicy, publishDN, keyUsage and pivContainer are always printed and show null if
    // unset.
    if (this.lifetime != null) {
      buff.append("    cd_lifetime:         " + this.lifetime + "\n");
    }
    if (this.lifetimeDays != null) {
      buff.append("    cd_lifetimeDays:     " + this.lifetimeDays + "\n");
    }
    if (this.privKeyUsage != null) {
      buff.append("    cd_privkeyusage:     " + this.privKeyUsage + "\n");
    }
    buff.append("    cd_ignore_userlife:  " + this.ignoreUserLife + "\n");
    buff.append("  certificate publishing settings\n");
    buff.append("    cd_publish_policy:   " + this.publishPolicy + "\n");
    buff.append("    cd_publish_revoked:  " + this.publishRevoked + "\n");
    buff.append("    cd_publish_expired:  " + this.publishExpired + "\n");
    buff.append("    cd_publish_dn:       " + this.publishDN + "\n");
    buff.append("    cd_publish_keyupd:   " + this.publishKeyUpd + "\n");
    buff.append("  Certificate Extension Exclusion Settings\n");
    if (this.excPrivKeyUsage != null) {
      buff.append("    cd_exc_privkeyusage:  " + this.excPrivKeyUsage + "\n");
    }
    if (this.excBasicConst != null) {
      buff.append("    cd_exc_basicconst:    " + this.excBasicConst + "\n");
    }
    if (this.excCDP != null) {
      buff.append("    cd_exc_cdp:           " + this.excCDP + "\n");
    }
    if (this.excEntVersInfo != null) {
      buff.append("    cd_exc_entversinfo:   " + this.excEntVersInfo + "\n");
    }
    if (this.excSubjKeyId != null) {
      buff.append("    cd_exc_subjkeyid:     " + this.excSubjKeyId + "\n");
    }
    buff.append("    cd_exc_subjaltname:   " + this.excSubjAltName + "\n");
    buff.append("    cd_exc_certpol:       " + this.excCertPol + "\n");
    buff.append("  CMP Control Settings\n");
    buff.append("    cd_cmp_override:     " + this.cmpOverride + "\n");
    if (this.cmpUnknown != null) {
      buff.append("    cd_cmp_unknown:      " + this.cmpUnknown + "\n");
    }
    buff.append("    cd_cmp_enforce:      " + this.cmpEnforce + "\n");
    buff.append("    cd_cmp_latest_sign:  " + this.cmpLatestSign + "\n");
    buff.append("    cd_cmp_sign_cmp:     " + this.cmpSignCMP + "\n");
    buff.append("    cd_cmp_publish:      " + this.cmpPublish + "\n");
    buff.append("  Key Generation Settings\n");
    if (this.keyType != null) {
      buff.append("    cd_key_type:         " + this.keyType + "\n");
    }
    buff.append("    cd_key_backup:       " + this.keyBackup + "\n");
    buff.append("    cd_key_clientgen:    " + this.keyClientGen + "\n");
    buff.append("    cd_key_usage:        " + this.keyUsage + "\n");
    if (this.keyCSP != null) {
      buff.append("    cd_key_csp:          " + this.keyCSP + "\n");
    }
    buff.append("    cd_key_csp_protect:  " + this.keyCSPProtect + "\n");
    buff.append("    cd_key_csp_export:   " + this.keyCSPExport + "\n");
    buff.append("    cd_key_csp_SCLO:     " + this.keyCSPForSCLO + "\n");
    // m_sanHandling has no line in this output.
    buff.append("    cd_piv_container:    " + this.pivContainer + "\n");
    buff.append("  Certificate Update Settings\n");
    buff.append("    cd_upd_percent:       " + this.updPercent + "\n");
    buff.append("    cd_upd_date_enabled:  " + this.updDateEnabled + "\n");
    // Uses Date.toString, so the text depends on the JVM's default time zone.
    if (this.updDate != null) {
      buff.append("    cd_upd_date:          " + this.updDate + "\n");
    }

    return buff.toString();
  }

  public byte[] getEncodedCertDefnPolicyCert() {
    // Returns whatever encodedBytes yields for the wrapped certificate, or null for a definition
    // built from a profile.
    return this.policyCert == null ? null : this.policyCert.encodedBytes();
  }

  /**
   * Order matters here. The identifier and DN are copied first so the profile checks and error
   * messages can use them. The profile branches return before any certificate is parsed.
   * applyDefaults runs before the attribute reads so that any absent attribute keeps its default.
   */
  private void loadSettings(EntrustCertDefnInfo certDefn)
    throws CodingException {
    this.certDefn = certDefn.getCertdefn();
    this.policyCertDN = certDefn.getPolicycertdn();
    ASN1Object policyCertAsn1 = certDefn.getPolicycert();

    // Example: a definition named 'encryption' in any case, with no policy certificate, takes the
    // encryption profile and returns. policyCert stays null, and m_sanHandling is never assigned
    // on this route.
    if ((policyCertAsn1 == null)
      && (ENCRYPTION_NAME.equalsIgnoreCase(this.certDefn.getName()))) {
      applyEncryptionDefaults();
      return;
    }
    // Same check for the verification profile; it is reached only when the name did not match
    // Encryption.
    if ((policyCertAsn1 == null)
      && (VERIFICATION_NAME.equalsIgnoreCase(this.certDefn.getName()))) {
      applyVerificationDefaults();
      return;
    }
    // Any other definition without a policy certificate is rejected. A null name also ends up
    // here, because equalsIgnoreCase(null) returns false.
    if (policyCertAsn1 == null) {
      throw new CodingException("Certificate-definition policy '"
        + this.certDefn.toMessageString() + "' must have a policy certificate set");
    }
    // Any failure while wrapping the ASN.1 object is rethrown as a CodingException that carries
    // only the original message.
    try {
      this.policyCert = new EntrustPolicyCertificate(policyCertAsn1);
    } catch (Exception e) {
      throw new CodingException(e.getMessage());
    }
    // Resets the settings first; each attribute block below then overwrites only what the
    // certificate actually carries.
    applyDefaults();
    try {
      Attribute a;

      // Each block follows one pattern: fetch the attribute by OID, cast its first value to the
      // expected ASN.1 type and unwrap it. An empty value array, a wrong type or a null value all
      // throw inside the inner try and become a CodingException. Any values after the first are
      // ignored.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.lifetime)) != null) {
        try {
          // BigInteger.intValue keeps only the low 32 bits, so an INTEGER outside int range yields
          // a wrapped number rather than an error.
          this.lifetime = new Integer(
            ((BigInteger) ((INTEGER) a.getValue()[0]).getValue()).intValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnLifetime' must contain a single INTEGER attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.lifetimeDays)) != null) {
        try {
          this.lifetimeDays = new Integer(
            ((BigInteger) ((INTEGER) a.getValue()[0]).getValue()).intValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnLifetimeDays' must contain a single INTEGER attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.privateKeyUsage)) != null) {
        try {
          this.privKeyUsage = new Integer(
            ((BigInteger) ((INTEGER) a.getValue()[0]).getValue()).intValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnPrivateKeyUsage' must contain a single INTEGER attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.ignorePerUserLifetime)) != null) {
        try {
          this.ignoreUserLife = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnIgnorePerUserLifetime' must contain a single BOOLEAN attribute");
        }
      }
      // keyUsage must be decoded before the publish-policy and publish-at-key-update blocks, which
      // branch on it. If those blocks ran first, they would see the default 'both'.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy)) != null) {
        try {
          this.keyUsage = ((String) ((UTF8String) a.getValue()[0]).getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyUsagePolicy' must contain a single UTF8String attribute");
        }
      }
      // The assignment to a runs before the || test, so the null check below sees this lookup.
      // There are three outcomes: if the attribute is present, its string is used; if it is absent
      // and keyUsage is 'encryption' in any case, 'latest' is used; otherwise 'none'. Example:
      // with no attribute and keyUsage 'Encryption', the result is 'latest'.
      if (((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.publishPolicy)) != null)
        || (this.keyUsage.equalsIgnoreCase("encryption"))) {
        if (a == null) {
          this.publishPolicy = "latest";
        } else {
          try {
            this.publishPolicy = ((String) ((UTF8String) a.getValue()[0])
              .getValue());
          } catch (Exception e) {
            throw new CodingException(
              "'entrustCertDefnPublishPolicy' must contain a single UTF8String attribute");
          }
        }
      } else {
        this.publishPolicy = "none";
      }

      // applyDefaults does not cover SAN handling, so this block supplies 'reject' itself when the
      // attribute is absent.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.sanHandling)) == null) {
        // Default is reject
        this.m_sanHandling = "reject";
      } else {
        try {
          this.m_sanHandling = ((String) ((UTF8String) a.getValue()[0])
            .getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnCMPSANHandling' must contain a single UTF8String attribute");
        }
      }

      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.publishRevoked)) != null) {
        try {
          this.publishRevoked = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnPublishRevoked' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.publishExpired)) != null) {
        try {
          this.publishExpired = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnPublishExpired' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.publishDN)) != null) {
        try {
          this.publishDN = ((String) ((UTF8String) a.getValue()[0]).getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnPublishDN' must contain a single UTF8String attribute");
        }
      }
      // Follows the publish-policy rule: a present attribute wins; if it is absent, the result is
      // true for keyUsage 'encryption' and false otherwise.
      if (((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.publishAtKeyUpdate)) != null)
        || (this.keyUsage.equalsIgnoreCase("encryption"))) {
        if (a == null) {
          this.publishKeyUpd = true;
        } else {
          try {
            this.publishKeyUpd = ((Boolean) ((BOOLEAN) a.getValue()[0])
              .getValue()).booleanValue();
          } catch (Exception e) {
            throw new CodingException(
              "'entrustCertDefnPublishAtKeyUpdate' must contain a single BOOLEAN attribute");
          }
        }
      } else {
        this.publishKeyUpd = false;
      }

      // The exclusion flags keep the Boolean object without unboxing, so an absent attribute
      // leaves the null set by applyDefaults.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludePrivateKeyUsage)) != null) {
        try {
          this.excPrivKeyUsage = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludePrivateKeyUsage' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludeBasicConstraints)) != null) {
        try {
          this.excBasicConst = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludeBasicConstraints' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludeCDP)) != null) {
        try {
          this.excCDP = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludeCDP' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludeEntrustVersInfo)) != null) {
        try {
          this.excEntVersInfo = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludeEntrustVersInfo' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludeSubjectKeyId)) != null) {
        try {
          this.excSubjKeyId = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludeSubjectKeyId' must contain a single BOOLEAN attribute");
        }
      }
      // Unlike the exclusion flags above, this flag and excCertPol are primitives and are unboxed,
      // so an absent attribute means false.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludeSubjectAltName)) != null) {
        try {
          this.excSubjAltName = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludeSubjectAltName' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.excludeCertPolicy)) != null) {
        try {
          this.excCertPol = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue())
            .booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnExcludeCertPolicy' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.allowCMPOverride)) != null) {
        try {
          this.cmpOverride = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue())
            .booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnAllowCMPOverride' must contain a single BOOLEAN attribute");
        }
      }
      // cmpUnknown stays a Boolean, so null can still be told apart from an explicit false.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.allowUnknownExtensions)) != null) {
        try {
          this.cmpUnknown = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnAllowUnknownExtensions' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.enforceClientPolicy)) != null) {
        try {
          this.cmpEnforce = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue())
            .booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnEnforceClientPolicy' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.latestCMPSigning)) != null) {
        try {
          this.cmpLatestSign = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnLatestCMPSigning' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.useCMPSigning)) != null) {
        try {
          this.cmpSignCMP = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue())
            .booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnUseCMPSigning' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.allowCMPPublish)) != null) {
        try {
          this.cmpPublish = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue())
            .booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnAllowCMPPublish' must contain a single BOOLEAN attribute");
        }
      }
      // keyType stays null under applyDefaults unless this UTF8String attribute supplies it.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyType)) != null) {
        try {
          this.keyType = ((String) ((UTF8String) a.getValue()[0]).getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyType' must contain a single UTF8String attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyBackup)) != null) {
        try {
          this.keyBackup = ((Boolean) ((BOOLEAN) a.getValue()[0]).getValue())
            .booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyBackup' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyClientGenerated)) != null) {
        try {
          this.keyClientGen = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyClientGenerated' must contain a single BOOLEAN attribute");
        }
      }
      // keyCSP is likewise null under applyDefaults and is only set from this UTF8String
      // attribute.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyCSP)) != null) {
        try {
          this.keyCSP = ((String) ((UTF8String) a.getValue()[0]).getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyCSP' must contain a single UTF8String attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyCSPProtect)) != null) {
        try {
          this.keyCSPProtect = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyCSPProtect' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyCSPExport)) != null) {
        try {
          this.keyCSPExport = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyCSPExport' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.keyCSPForSCLO)) != null) {
        try {
          this.keyCSPForSCLO = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnKeyCSPForSCLO' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.pivContainer)) != null) {
        try {
          this.pivContainer = ((String) ((UTF8String) a.getValue()[0])
            .getValue());
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnPivContainer' must contain a single UTF8String attribute");
        }
      }

      // Read as an int with the same truncation as the other INTEGER reads; whatever int value is
      // decoded is accepted as is.
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.updatePercent)) != null) {
        try {
          this.updPercent = ((BigInteger) ((INTEGER) a.getValue()[0])
            .getValue()).intValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnUpdatePercent' must contain a single INTEGER attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.enableUpdateDate)) != null) {
        try {
          this.updDateEnabled = ((Boolean) ((BOOLEAN) a.getValue()[0])
            .getValue()).booleanValue();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnEnableUpdateDate' must contain a single BOOLEAN attribute");
        }
      }
      if ((a = this.policyCert
        .getAttribute(ObjectID.EntrustCertDefn.updateDate)) != null) {
        try {
          // The first value is given to ChoiceOfTime, which converts it into a Date; a value it
          // cannot convert raises the error below.
          this.updDate = new ChoiceOfTime(a.getValue()[0]).getDate();
        } catch (Exception e) {
          throw new CodingException(
            "'entrustCertDefnUpdateDate' must contain a single UTCTime attribute");
        }
      }
    } catch (CodingException e) {
      // Every CodingException from the attribute blocks is replaced by one that names only the
      // definition, so the attribute-specific text above does not reach the caller.
      throw new CodingException(
        "Error decoding certificate-definition policy certificate attribute for '"
          + this.certDefn.toMessageString() + "' -  ");
    }
  }

  /**
   * Baseline applied before a policy certificate is read. Nullable fields start as null.
   * Publishing is off (policy 'none', no key-update publishing), but revoked and expired
   * publishing are on. Keys are client-generated with usage 'both', and updPercent is 50.
   * keyCSPForSCLO and m_sanHandling are not touched.
   */
  private void applyDefaults() {
    this.lifetime = null;
    this.lifetimeDays = null;
    this.privKeyUsage = null;
    this.ignoreUserLife = false;
    this.publishPolicy = "none";
    this.publishRevoked = true;
    this.publishExpired = true;
    this.publishDN = "current";
    this.publishKeyUpd = false;
    this.excPrivKeyUsage = null;
    this.excBasicConst = null;
    this.excCDP = null;
    this.excEntVersInfo = null;
    this.excSubjKeyId = null;
    this.excSubjAltName = false;
    this.excCertPol = false;
    this.cmpOverride = true;
    this.cmpUnknown = null;
    this.cmpEnforce = false;
    this.cmpLatestSign = true;
    this.cmpSignCMP = false;
    this.cmpPublish = false;
    this.keyType = null;
    this.keyBackup = false;
    this.keyClientGen = true;
    this.keyUsage = "both";
    this.keyCSP = null;
    this.keyCSPProtect = true;
    this.keyCSPExport = false;
    this.pivContainer = "None";
    this.updPercent = 50;
    this.updDateEnabled = false;
    this.updDate = null;
  }

  /**
   * Fixed profile for an Encryption definition without a policy certificate. It publishes the
   * latest certificate, also at key update, backs keys up, does not generate them on the client,
   * and sets keyUsage to 'encryption'. Unlike applyDefaults, it sets the exclusion flags and
   * cmpUnknown to FALSE rather than null.
   */
  private void applyEncryptionDefaults() {
    // lifetime 36 and privKeyUsage 70 are the same in the verification profile; lifetimeDays stays
    // null in both.
    this.lifetime = new Integer(36);
    this.lifetimeDays = null;
    this.privKeyUsage = new Integer(70);
    this.ignoreUserLife = false;
    this.publishPolicy = "latest";
    this.publishRevoked = true;
    this.publishExpired = true;
    this.publishDN = "match";
    this.publishKeyUpd = true;
    this.excPrivKeyUsage = Boolean.FALSE;
    this.excBasicConst = Boolean.FALSE;
    this.excCDP = Boolean.FALSE;
    this.excEntVersInfo = Boolean.FALSE;
    this.excSubjKeyId = Boolean.FALSE;
    this.excSubjAltName = false;
    this.excCertPol = false;
    this.cmpOverride = true;
    this.cmpUnknown = Boolean.FALSE;
    this.cmpEnforce = false;
    this.cmpLatestSign = true;
    this.cmpSignCMP = false;
    this.cmpPublish = false;
    this.keyType = null;
    this.keyBackup = true;
    this.keyClientGen = false;
    this.keyUsage = "encryption";
    this.keyCSP = "";
    this.keyCSPProtect = true;
    this.keyCSPExport = false;
    this.pivContainer = "None";
    this.updPercent = 0;
    this.updDateEnabled = false;
    // A fixed instant given in milliseconds since the epoch; the verification profile uses the
    // same value.
    this.updDate = new Date(946684800000L);
  }

  /**
   * Fixed profile for a Verification definition. It differs from the encryption profile in
   * publishing nothing (policy 'none', no revoked, expired or key-update publishing), signing CMP
   * messages, not backing up keys, generating them on the client, and using keyUsage
   * 'verification'.
   */
  private void applyVerificationDefaults() {
    this.lifetime = new Integer(36);
    this.lifetimeDays = null;
    this.privKeyUsage = new Integer(70);
    this.ignoreUserLife = false;
    this.publishPolicy = "none";
    this.publishRevoked = false;
    this.publishExpired = false;
    this.publishDN = "match";
    this.publishKeyUpd = false;
    this.excPrivKeyUsage = Boolean.FALSE;
    this.excBasicConst = Boolean.FALSE;
    this.excCDP = Boolean.FALSE;
    this.excEntVersInfo = Boolean.FALSE;
    this.excSubjKeyId = Boolean.FALSE;
    this.excSubjAltName = false;
    this.excCertPol = false;
    this.cmpOverride = true;
    this.cmpUnknown = Boolean.FALSE;
    this.cmpEnforce = false;
    this.cmpLatestSign = true;
    this.cmpSignCMP = true;
    this.cmpPublish = false;
    this.keyType = null;
    this.keyBackup = false;
    this.keyClientGen = true;
    this.keyUsage = "verification";
    this.keyCSP = "";
    this.keyCSPProtect = true;
    this.keyCSPExport = false;
    this.pivContainer = "None";
    this.updPercent = 0;
    this.updDateEnabled = false;
    this.updDate = new Date(946684800000L);
  }
}
