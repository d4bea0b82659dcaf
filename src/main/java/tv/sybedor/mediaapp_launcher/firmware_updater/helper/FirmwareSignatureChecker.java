package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.security.NoSuchProviderException;

import tv.sybedor.signature_tool.SignatureChecker;

/**
 * Loads the firmware list and its signature and checks them with the public key. The list's bytes
 * are kept, so the list that was checked is the one parsed.
 */
public class FirmwareSignatureChecker {

    private final Loader loader;
    private final SignatureChecker signatureChecker;
    private final String versionFileUrl;
    private final String signatureFileUrl;
    private final byte[] publicKey;
    private byte[] downloadedData;

    private FirmwareSignatureChecker(Builder builder) {
        loader = builder.loader;
        signatureChecker = builder.signatureChecker;
        versionFileUrl = builder.versionFileUrl;
        signatureFileUrl = builder.signatureFileUrl;
        publicKey = builder.publicKey;
    }

    /**
     * A file that did not load or a missing key fails the check: SignatureChecker answers false
     * for null data or signature and finds no provider for a null key.
     */
    public boolean check() {
        downloadedData = loader.loadData(versionFileUrl);
        byte[] signature = loader.loadData(signatureFileUrl);
        try {
            return signatureChecker.verifySignature(downloadedData, publicKey, signature);
        } catch (NoSuchProviderException e) {
            return false;
        }
    }

    /**
     * The list loaded by the last check; null before a check or when it did not load.
     */
    public byte[] getDownloadedData() {
        return downloadedData;
    }

    public static class Builder {
        private Loader loader;
        private SignatureChecker signatureChecker;
        private String versionFileUrl;
        private String signatureFileUrl;
        private byte[] publicKey;

        public Builder loader(Loader loader) {
            this.loader = loader;
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            this.signatureChecker = signatureChecker;
            return this;
        }

        public Builder versionFileUrl(String url) {
            versionFileUrl = url;
            return this;
        }

        public Builder signatureFileUrl(String url) {
            signatureFileUrl = url;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public FirmwareSignatureChecker build() {
            return new FirmwareSignatureChecker(this);
        }
    }
}
