package com.belvarex.mobile.exception;

/**
 * Thrown when a barcode fails a validation check.
 */
public class BarcodeValidationException extends Exception {
}
