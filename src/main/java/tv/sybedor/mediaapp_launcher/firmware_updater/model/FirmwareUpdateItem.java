/*
 * Immutable record of one update rule, made of four identity fields (branded model, model,
 * from-version, launcher key) and five target fields (to-version, file path, MD5, update method,
 * forced flag). Instances come only from the nested Builder, which turns null strings into "" and
 * null versions into 0. equals and hashCode use only the four identity fields. Two items with the
 * same identity but different targets are therefore equal, and a HashSet keeps just one of them.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

public class FirmwareUpdateItem {

    private final String brandedModel;
    private final String model;
    private final int fromFirmwareVersion;
    private final String launcherKey;
    private final int toFirmwareVersion;
    private final String firmwareFilePath;
    private final String firmwareFileMd5;
    private final String updateMethod;
    private final boolean forced;

    // private constructor, only the builder can create a FirmwareUpdateItem
    private FirmwareUpdateItem(Builder builder) {
        // Values are copied at build time, so reusing or changing the Builder afterwards leaves
        // this item unchanged.
        brandedModel = builder.brandedModel;
        model = builder.model;
        fromFirmwareVersion = builder.fromFirmwareVersion;
        launcherKey = builder.launcherKey;
        toFirmwareVersion = builder.toFirmwareVersion;
        firmwareFilePath = builder.firmwareFilePath;
        firmwareFileMd5 = builder.firmwareFileMd5;
        updateMethod = builder.updateMethod;
        forced = builder.forced;
    }

    public String getBrandedModel() {
        return brandedModel;
    }

    public String getModel() {
        return model;
    }

    public int getFromFirmwareVersion() {
        return fromFirmwareVersion;
    }

    public String getLauncherKey() {
        return launcherKey;
    }

    public int getToFirmwareVersion() {
        return toFirmwareVersion;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public String getFirmwareFileMd5() {
        return firmwareFileMd5;
    }

    public String getUpdateMethod() {
        return updateMethod;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateItem{"
                + "brandedModel='" + brandedModel + '\''
                + ", model='" + model + '\''
                + ", fromFirmwareVersion=" + fromFirmwareVersion
                + ", launcherKey='" + launcherKey + '\''
                + ", toFirmwareVersion=" + toFirmwareVersion
                + ", firmwareFilePath='" + firmwareFilePath + '\''
                + ", firmwareFileMd5='" + firmwareFileMd5 + '\''
                + ", updateMethod='" + updateMethod + '\''
                + ", forced=" + forced
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareUpdateItem that = (FirmwareUpdateItem) o;

        // Only fromFirmwareVersion, brandedModel, model and launcherKey are compared. The three
        // strings are dereferenced directly, so brandedModel, model and launcherKey must each be
        // set on the Builder before build, or those fields stay null.
        if (fromFirmwareVersion != that.fromFirmwareVersion) return false;
        if (!brandedModel.equals(that.brandedModel)) return false;
        if (!model.equals(that.model)) return false;
        return launcherKey.equals(that.launcherKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal items land in the same hash
        // bucket.
        int result = brandedModel.hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + (int) (fromFirmwareVersion ^ (fromFirmwareVersion >>> 32));
        result = 31 * result + launcherKey.hashCode();
        return result;
    }

    public static class Builder {
        /**
         * Unset fields keep Java defaults: null for strings, 0 for versions and false for forced.
         * Only the setters replace null with "".
         */
        private String brandedModel;
        private String model;
        private int fromFirmwareVersion;
        private String launcherKey;
        private int toFirmwareVersion;
        private String firmwareFilePath;
        private String firmwareFileMd5;
        private String updateMethod;
        private boolean forced;

        public Builder() {

        }

        public Builder brandedModel(String brandedModel) {
            // Each string setter maps null to "", so a value passed through a setter is never
            // stored as null.
            this.brandedModel = brandedModel == null ? "" : brandedModel;
            return this;
        }

        public Builder model(String model) {
            this.model = model == null ? "" : model;
            return this;
        }

        public Builder fromFirmwareVersion(Integer fromFirmwareVersion) {
            // Takes an Integer so that null can be passed, and null becomes 0; e.g.
            // fromFirmwareVersion(null) stores 0.
            this.fromFirmwareVersion = fromFirmwareVersion == null ? 0 : fromFirmwareVersion;
            return this;
        }

        public Builder launcherKey(String launcherKey) {
            this.launcherKey = launcherKey == null ? "" : launcherKey;
            return this;
        }

        public Builder toFirmwareVersion(Integer toFirmwareVersion) {
            this.toFirmwareVersion = toFirmwareVersion == null ? 0 : toFirmwareVersion;
            return this;
        }

        public Builder firmwareFilePath(String firmwareFilePath) {
            this.firmwareFilePath = firmwareFilePath == null ? "" : firmwareFilePath;
            return this;
        }

        public Builder firmwareFileMd5(String firmwareFileMd5) {
            this.firmwareFileMd5 = firmwareFileMd5 == null ? "" : firmwareFileMd5;
            return this;
        }

        public Builder updateMethod(String updateMethod) {
            this.updateMethod = updateMethod == null ? "" : updateMethod;
            return this;
        }

        /**
         * A primitive needs no null mapping, and forced stays false if this is never called.
         */
        public Builder forced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public FirmwareUpdateItem build() {
            // No field is checked here. Setters can be called in any order and repeated, and the
            // last call wins.
            return new FirmwareUpdateItem(this);
        }
    }
}
