package tv.sybedor.signature_tool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs a file with SHA256withECDSA and a PKCS#8 DER EC private key, the counterpart of
 * SignatureChecker.
 */
public class SignatureCreator {

    /**
     * Writes the signature of the data file to the signature file. Returns false on any failure:
     * a missing or unreadable file, a key that is not an EC PKCS#8 key, or a failed write.
     */
    public boolean createSignature(String dataFileName, String privateKeyFileName, String signatureFileName) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(dataFileName));
            byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFileName));
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));

            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            byte[] signatureBytes = signature.sign();

            try (FileOutputStream output = new FileOutputStream(signatureFileName)) {
                output.write(signatureBytes);
            }
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
