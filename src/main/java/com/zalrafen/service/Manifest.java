/*
 * Exposes a single permission name as a nested static string constant.
 */
package com.zalrafen.service;

public final class Manifest {
    public static final class permission {
        public static final String SERVICE="com.zalrafen.permission.SERVICE"; 
    }
}
