package com.jalrinix.tko;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive Google Cloud Messaging.
         */
        public static final String C2D_MESSAGE = "com.jalrinix.tko.permission.C2D_MESSAGE";
    }
}
