package com.ixnenex.remote.util;

import android.app.Activity;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Wrapper for ZXing QR code scanner.
 * Launches the ZXing camera-based scanner and parses results
 * to extract 3-digit room codes.
 */
public class QRScanner {

    private static final String TAG = "QRScanner";

    /**
     * Start the QR scanner intent from the given Activity.
     *
     * @param activity The Activity to launch the scanner from
     */
    public static void startScan(Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // Only QR codes are accepted; the scan result comes back through the launching Activity's
        // result callback.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan room QR code");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * Parse the scan result content to extract a valid 3-digit room code.
     * Supports formats: plain 3-digit code, URL with room_code= param, etc.
     *
     * @param contents Raw content from the QR code scan
     * @return Valid 3-digit room code string, or null if not found
     */
    public static String parseResult(String contents) {
        if (contents == null || contents.isEmpty()) {
            return null;
        }

        // Trimmed so surrounding whitespace or a trailing newline does not defeat the digit
        // patterns.
        String trimmed = contents.trim();

        // Case 1: Plain 3-digit code
        if (trimmed.matches("\\d{3}")) {
            return trimmed;
        }

        // Case 2: URL format with room_code= parameter
        if (trimmed.contains("room_code=")) {
            try {
                // Uses the first room_code= occurrence, e.g. "...?room_code=042&t=1" gives 042.
                int startIndex = trimmed.indexOf("room_code=") + "room_code=".length();
                String code = trimmed.substring(startIndex);

                // Remove any trailing parameters
                int ampIndex = code.indexOf("&");
                if (ampIndex != -1) {
                    code = code.substring(0, ampIndex);
                }

                // Exactly three digits are required here; room_code=1234 fails this check, but
                // Case 3 then returns 234.
                if (code.matches("\\d{3}")) {
                    return code;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing QR code", e);
            }
        }

        // Case 3: Content ending with a 3-digit code
        if (trimmed.matches(".*\\d{3}$")) {
            String lastThreeDigits = trimmed.substring(trimmed.length() - 3);
            if (lastThreeDigits.matches("\\d{3}")) {
                return lastThreeDigits;
            }
        }

        return null;
    }
}
