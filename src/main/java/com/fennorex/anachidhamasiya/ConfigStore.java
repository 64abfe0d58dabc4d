package com.fennorex.anachidhamasiya;

/**
 * Application-wide singleton, created when the application first touches its holder.
 */
final class ConfigStore {

    static final class Holder {
        static final ConfigStore INSTANCE = new ConfigStore();
    }
}
