/*
 * Maps each supported numeric format version of rule requests, rule responses and the rule archive
 * to the name of its XSD schema file. The three nested enums share one shape: each constant stores
 * its version and builds its file name once in the constructor from a prefix, the version and
 * ".xsd". Lookup by version is a linear scan over values(). A version with no constant throws
 * IllegalArgumentException rather than returning null.
 */
package com.brirodor.server.rule.core;

public class RuleFormatVersions {

    public static enum RequestFormat {
        ReqForm_1(1);
        private static final String NAME_PREFIX = "rsw_rule_";
        private static final String SUFFIX = ".xsd";

        private final int mVersion;
        private final String mXsdName;

        private RequestFormat(int version) {
            mVersion = version;
            // Built once per constant, so for ReqForm_1 this gives "rsw_rule_1.xsd".
            mXsdName = NAME_PREFIX + version + SUFFIX;
        }

        public int getFormatVersion() {
            return mVersion;
        }

        public String getXsdName() {
            return mXsdName;
        }

        /**
         * Only version 1 is declared, so getByVersion(1) returns ReqForm_1 and getByVersion(2)
         * throws IllegalArgumentException.
         */
        public static RequestFormat getByVersion(int version) {
            for (RequestFormat variant : values()) {
                if (version == variant.mVersion)
                    return variant;
            }
            throw new IllegalArgumentException("unknown version: " + version);
        }

        /**
         * Resolves the version passed in, not this constant's own version, so the result can
         * belong to a different constant.
         */
        public String getXsdNameByVersion(int version) {
            return getByVersion(version).getXsdName();
        }
    }

    public static enum ResponseFormat {
        ResForm_1(1);
        private static final String NAME_PREFIX = "rsw_rule_resonse_";
        private static final String SUFFIX = ".xsd";

        private final int mVersion;
        private final String mXsdName;

        private ResponseFormat(int version) {
            mVersion = version;
            // Same construction as the request format, with this enum's own prefix.
            mXsdName = NAME_PREFIX + version + SUFFIX;
        }

        public int getFormatVersion() {
            return mVersion;
        }

        public String getXsdName() {
            return mXsdName;
        }

        /**
         * Same rule as the request lookup: an undeclared version throws IllegalArgumentException.
         */
        public static ResponseFormat getByVersion(int version) {
            for (ResponseFormat variant : values()) {
                if (version == variant.mVersion)
                    return variant;
            }
            throw new IllegalArgumentException("unknown version: " + version);
        }

        public String getXsdNameByVersion(int version) {
            return getByVersion(version).getXsdName();
        }
    }

    public static enum HistoryFormat {
        ArchForm_1(1);
        private static final String NAME_PREFIX = "rsw_rule_archive_";
        private static final String SUFFIX = ".xsd";

        private final int mVersion;
        private final String mXsdName;

        private HistoryFormat(int version) {
            mVersion = version;
            // For ArchForm_1 this is "rsw_rule_archive_1.xsd".
            mXsdName = NAME_PREFIX + version + SUFFIX;
        }

        public int getFormatVersion() {
            return mVersion;
        }

        public String getXsdName() {
            return mXsdName;
        }

        public static HistoryFormat getByVersion(int version) {
            for (HistoryFormat variant : values()) {
                if (version == variant.mVersion)
                    return variant;
            }
            throw new IllegalArgumentException("unknown version: " + version);
        }

        public String getXsdNameByVersion(int version) {
            return getByVersion(version).getXsdName();
        }
    }
}
