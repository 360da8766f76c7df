// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.util;

/**
 * Serializes an XPath node-set to its exclusive canonical form (Exclusive XML Canonicalization 1.0).
 */
public interface ExclusiveCanonicalXMLSerializerInterface extends CanonicalXMLSerializerInterface {
}
