/*
 * Static helpers that turn fingerprint templates into Base64 text and back, plus the exception
 * type that scan code uses to classify failures. serializeFmd encodes the raw ISO 19794-2 template
 * bytes. deserializeFmd decodes them and imports them through the SDK importer, so the two
 * round-trip. The gallery stores templates in this form behind its prefix.
 */
package com.obnoto.fingerprintdesktopclient;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.Base64;
import java.util.Objects;

/**
 * Static utilities for fingerprint processing.
 * 
 */
public class FingerprintUtils {

  /**
   * Each constant returns a fixed code string through getCode, kept separate from the translated
   * exception message.
   */
  public static enum FingerprintScanErrorType {

    INSUFFICIENT_SCAN_QUALITY {
      public String getCode() {
        return "obnoto-fperr-insufficient-quality";
      }
    },

    EMPTY_SCAN {
      public String getCode() {
        return "obnoto-fperr-empty-scan";
      }
    },

    UNRECOGNIZED_FINGERPRINT {
      public String getCode() {
        return "obnoto-fperr-unrecognized-fp";
      }
    },

    UNKNOWN {
      public String getCode() {
        return "obnoto-fperr-unknown";
      }
    };

    public abstract String getCode();

  }

  /**
   * Constructors that take no type default to UNKNOWN. Passing a null type throws
   * NullPointerException.
   */
  public static class FingerprintScanException extends Exception {

    protected final FingerprintScanErrorType type;

    public FingerprintScanException(final String message) {
      this(message, FingerprintScanErrorType.UNKNOWN);
    }

    public FingerprintScanException(final String message, final Throwable cause) {
      this(message, FingerprintScanErrorType.UNKNOWN, cause);
    }

    public FingerprintScanException(final String message,
        final FingerprintScanErrorType type) {
      super(message);
      Objects.requireNonNull(type);
      this.type = type;
    }

    public FingerprintScanException(final String message,
        final FingerprintScanErrorType type, final Throwable cause) {
      super(message, cause);
      Objects.requireNonNull(type);
      this.type = type;
    }

    public FingerprintScanErrorType getType() {
      return type;
    }

    /**
     * Returns true when this exception's type equals any argument, and false when called with no
     * arguments. IdentifyOperation uses it to treat EMPTY_SCAN and UNKNOWN as errors that end the
     * operation.
     */
    public boolean isOfOneOfTypes(final FingerprintScanErrorType... types) {
      if (type != null) {
        for (FingerprintScanErrorType currentType : types) {
          if (type == currentType) {
            return true;
          }
        }
      }
      return false;
    }

  }

  private FingerprintUtils() {
  }

  /**
   * Convert Fmd to string.
   * 
   * <p>
   * Produces Base64 string in ISO_19794_2_2005 data format.
   * 
   * @param toSerialize
   *            fmd to serialize
   * @return serialized fmd or <code>null</code>
   */
  public static String serializeFmd(final Fmd toSerialize) {
    // Null input gives null rather than an exception.
    if (toSerialize != null) {
      byte[] data = toSerialize.getData();
      return Base64.getEncoder().encodeToString(data);
    }
    return null;
  }

  /**
   * Reconstruct Fmd from serialized string.
   * 
   * <pre>
   * Assumes serialized Fmd in ISO_19794_2_2005 format. Serialized in Base64.
   * </pre>
   * 
   * @see #serializeFmd(Fmd)
   */
  public static Fmd deserializeFmd(final String toDeserialize) throws Exception {
    if (toDeserialize != null) {
      // Text that is not valid Base64 throws IllegalArgumentException. The same format is given as
      // both the input and the output format.
      byte[] data = Base64.getDecoder().decode(toDeserialize);
      return UareUGlobal.GetImporter().ImportFmd(data,
          Fmd.Format.ISO_19794_2_2005,
          Fmd.Format.ISO_19794_2_2005);
    }
    return null;
  }

}
