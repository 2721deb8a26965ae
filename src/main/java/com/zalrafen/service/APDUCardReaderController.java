package com.zalrafen.service;

/**
 * SKELETON: to be written as far as something calls it.
 */
public class APDUCardReaderController {
}
