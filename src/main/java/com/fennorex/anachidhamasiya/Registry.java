package com.fennorex.anachidhamasiya;

/**
 * Application-wide singleton, created when the application first touches its holder.
 */
final class Registry {

    static final class Holder {
        static final Registry INSTANCE = new Registry();
    }
}
