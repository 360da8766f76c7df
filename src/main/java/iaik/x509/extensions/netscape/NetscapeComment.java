/*
 * Wraps a free-text comment in a certificate extension, keeping it as a Java string that is
 * written to and read from ASN.1 as an IA5String.
 */
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class NetscapeComment extends V3Extension {
    public static ObjectID oid = new ObjectID("2.16.840.1.113730.1.13",
            "NetscapeComment");

    private String comment;

    public NetscapeComment() {

    }

    public NetscapeComment(String comment) {
        this.comment = comment;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object asn1Object) {
        // The object's value must be a String, or this cast throws ClassCastException.
        this.comment = (String) asn1Object.getValue();
    }

    @Override
    public ASN1Object toASN1Object() {

        return new IA5String(this.comment);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return this.comment;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the shared OID, so every instance hashes alike whatever its
        // comment.
        return oid.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("NetscapeComment: ").append(this.comment).append("\n");
        return buf.toString();
    }

}
