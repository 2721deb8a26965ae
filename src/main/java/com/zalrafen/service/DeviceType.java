/*
 * Device variants; CredenceTwoGpioController drives its GPIO only for CredenceTwoV1_F
 * (fingerprint) and CredenceTwoV2_FC (card reader).
 */
package com.zalrafen.service;

/**
 * Defines values for device type identification.
 */
public enum DeviceType
{
    CredenceOneV1_F, CredenceOneV2_FC, CredenceOneV3_FCM, CredenceOneV4_E,
    CredenceTwoV1_F, CredenceTwoV2_FC,
    Trident_1, Trident_2,
    Starlight,
    CredenceTabV1_F, CredenceTabV1_FC, CredenceTabV1_FM, CredenceTabV1_FCM,
    Twizzler,
    InvalidDevice
}
