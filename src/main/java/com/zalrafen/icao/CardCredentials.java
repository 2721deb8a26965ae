/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.zalrafen.icao;

public class CardCredentials {
}
