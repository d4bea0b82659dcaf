package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import tv.sybedor.signature_tool.SignatureChecker;

// SKELETON: issue 5 makes it real.
public class FirmwareSignatureChecker {

    private FirmwareSignatureChecker(Builder builder) {
    }

    public boolean check() {
        return false;
    }

    public byte[] getDownloadedData() {
        return new byte[0];
    }

    public static class Builder {
        public Builder loader(Loader loader) {
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            return this;
        }

        public Builder versionFileUrl(String url) {
            return this;
        }

        public Builder signatureFileUrl(String url) {
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            return this;
        }

        public FirmwareSignatureChecker build() {
            return new FirmwareSignatureChecker(this);
        }
    }
}
