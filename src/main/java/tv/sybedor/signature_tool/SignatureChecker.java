/*
 * Verifies a SHA-256 ECDSA signature over some data against an X.509-encoded EC public key,
 * reporting progress through an optional Logger callback. The file-based verifySignature reads all
 * three inputs into memory and passes them to the byte-array overload. That overload scans the
 * installed security providers for one that can supply both the signature algorithm and an EC key,
 * then runs the check. Read and parse failures are logged and turned into null or false; only the
 * lack of a usable provider escapes as NoSuchProviderException.
 */
package tv.sybedor.signature_tool;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureChecker {

    /**
     * Optional sink for diagnostics; when null, printLog drops every message.
     */
    private final Logger logger;
    private String providerName;

    public interface Logger {
        void printLog(String text);
    }

    public SignatureChecker(Logger logger) {
        this.logger = logger;
        providerName = null;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Unreadable files come back from readFile as null rather than failing here. A null key makes
     * every provider fail and ends in NoSuchProviderException, while null data or signature bytes
     * make the verify step throw, which is caught and reported as false.
     */
    public boolean verifySignature(String dataFileName, String keyFileName, String signatureFileName) throws NoSuchProviderException {
        byte[] data = readFile(dataFileName);
        byte[] signatureBytes = readFile(signatureFileName);
        byte[] keyBytes = readFile(keyFileName);
        return verifySignature(data, keyBytes, signatureBytes);
    }

    public boolean verifySignature(byte[] data, byte[] keyBytes, byte[] signatureBytes) throws NoSuchProviderException  {
        Signature signature = null;
        PublicKey key = null;
        boolean providerReady = false;
        // use the first installed provider that supports both SHA256withECDSA and EC keys
        for (Provider provider : Security.getProviders()) {
            try {
                String providerName = provider.getName();
                signature = Signature.getInstance("SHA256withECDSA", providerName);
                key = createPublicKey(keyBytes, providerName);
                // createPublicKey catches its own errors and returns null, so a provider that has
                // the algorithm but cannot parse the key leaves providerReady false and the loop
                // moves on; a malformed key thus fails every provider.
                providerReady = signature != null && key != null;
                printLog("providerName: " + providerName + ", ready: " + providerReady);
            } catch (NoSuchProviderException |NoSuchAlgorithmException e) {
                printLog("provider exception: " + e);
            }
            if (providerReady) {
                break;
            }
        }
        if (!providerReady) {
            throw new NoSuchProviderException("can't find provider");
        }

        boolean ret = false;
        // False covers both a signature that does not match and one that cannot be checked,
        // because exceptions from initVerify, update and verify (such as an invalid key or badly
        // encoded signature) are only logged.
        try {
            signature.initVerify(key);
            signature.update(data);
            ret = signature.verify(signatureBytes);
            printLog("signature status: " + ret);
        } catch (Exception e)
        {
            printLog("Security exception " + e.toString());
        }
        return ret;
    }

    private byte[] readFile(String fileName) {

        try (FileInputStream fis = new FileInputStream(fileName)) {
            ByteArrayOutputStream ret = new ByteArrayOutputStream();
            // transferTo copies the whole stream, so the entire file is held in memory.
            fis.transferTo(ret);
            return ret.toByteArray();

        } catch (IOException e) {
            printLog("Can't read file " + fileName + ". Error: " + e);
            return null;
        }
    }

    private PublicKey createPublicKey(byte[] publicKeyBytes, String providerName)
    {
        PublicKey publicKey;
        // NullPointerException is caught so that a null byte array from a failed readFile becomes
        // a null key instead of propagating.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", providerName);
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | NullPointerException e)
        {
            printLog("Can't create public key. Error: " + e);
            publicKey = null;
        }
        return publicKey;
    }


    private void printLog(String text) {
        if (logger != null && text != null) {
            logger.printLog(text);
        }
    }

    /**
     * Requires exactly three arguments. The usage text goes through the console logger, and a
     * missing provider is printed as an error and then reported as not valid.
     */
    public static void main(String[] args) {
        SignatureChecker tool = new SignatureChecker(text -> System.out.println(text));
        if (args.length != 3) {
            tool.printLog("Usage: SignatureChecker data_file public_key signature_file");
        } else {
            boolean verifyOk;
            try {
                verifyOk = tool.verifySignature(args[0], args[1], args[2]);
            } catch (NoSuchProviderException e) {
                System.out.println("Verify error: " + e);
                verifyOk = false;
            }
            System.out.println("Verify signature: " + (verifyOk
                    ? "valid"
                    : "not valid"));
        }
    }
}
