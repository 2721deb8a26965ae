package com.zalrafen.service;

/**
 * Defines values for device family identification.
 */
public enum DeviceFamily
{
    /**
     * InvalidDevice marks a family that was not recognised.
     */
    CredenceOne, CredenceTwo, TridentOne, TridentTwo, CredenceTAB, Starlight, Twizzler, InvalidDevice
}
