/*
 * Key generator named AES that passes fixed settings to superclass v.
 */
package iaik.security.cipher;

public class AESKeyGenerator extends v {

	public AESKeyGenerator() {
		super("AES", 128, 256, 128, 64);
	}
}
