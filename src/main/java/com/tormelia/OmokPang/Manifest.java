package com.tormelia.OmokPang;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Package name plus ".permission.C2D_MESSAGE", the form GCM permissions take.
         */
        public static final String C2D_MESSAGE="com.tormelia.OmokPang.permission.C2D_MESSAGE";
    }
}
