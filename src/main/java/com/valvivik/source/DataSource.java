package com.valvivik.source;

import f2.DefaultConstructorMarker;

/**
 * Each source is a single shared INSTANCE, so the sources can be compared by identity.
 */
public abstract class DataSource {
    /**
     * The nested singletons pass null for the marker; this only forwards to the private
     * constructor.
     */
    public DataSource(DefaultConstructorMarker marker) {
        this();
    }

    private DataSource() {}

    public abstract String getDisplayName();

    public static final class External extends DataSource {
        public static final External INSTANCE = new External();
        /**
         * This label is what getDisplayName returns for the RaceBox source.
         */
        private static final String displayName = "External (RaceBox)";
        private External() { super(null); }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    public static final class Internal extends DataSource {
        public static final Internal INSTANCE = new Internal();
        private static final String displayName = "Internal (Phone)";
        private Internal() { super(null); }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
