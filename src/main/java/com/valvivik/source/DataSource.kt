package com.valvivik.source

/**
 * Each source is a single shared object, so the sources can be compared by identity.
 */
sealed class DataSource {
    abstract val displayName: String

    object External : DataSource() {
        /**
         * This label is what displayName returns for the RaceBox source.
         */
        override val displayName = "External (RaceBox)"
    }

    object Internal : DataSource() {
        override val displayName = "Internal (Phone)"
    }
}
