package com.pririvex.anysign.anysignjs;

/**
 * Holds custom permission name constants as full package-qualified strings.
 */
public final class Manifest {
    public static final class permission {
        public static final String READ_DATABASE = "com.pririvex.anysign.anysignjs.READ_DATABASE";
        public static final String BROADCAST = "com.pririvex.anysign.anysignjs.BROADCAST";
    }
}
