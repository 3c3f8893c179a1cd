package com.belvarex.mobile.exception;

/**
 * This exception wraps a potential problem resolving a barcode or QRCode.
 */
public class LookupException extends Exception {
}
