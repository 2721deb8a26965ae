package com.zalrafen.service;

/**
 * The APDU side of the e-KTP reader, named only by javax.smartcardio.impl.sharedata.apduContext;
 * nothing in the service calls it, so it has no members.
 */
public class APDUCardReaderController {
}
