/*
 * Stages that operations report in progress events, from OPERATION_BEGIN to OPERATION_END.
 */
package com.obnoto.fingerprintdesktopclient;

/**
 * Fingerprint operation types.
 * 
 *
 */
public enum FingerprintTaskType {

  OPERATION_BEGIN,

  SCAN_FINGERPRINT,

  PROCESS_FINGERPRINT_SCAN,

  SEARCH_FINGERPRINT,

  ENROLL_FINGERPRINT,

  OPERATION_END;

}
