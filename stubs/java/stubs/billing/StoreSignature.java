// Stand-in for the Play Store's signing of purchase data (SHA1withRSA, base64), with a key pair made
// for this run; used by both billing stand-ins. publicKey() is for tests that hand the key to the app.
package stubs.billing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public final class StoreSignature {
    private static KeyPair keys;

    private static synchronized KeyPair keys() throws GeneralSecurityException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // New key each run; the store keeps one fixed key per app.
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key as the developer console gives it: X.509, base64. */
    public static String publicKey() throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }
}
