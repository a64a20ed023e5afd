package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Stand-in for the ad service's conversion reporter: an ad service, not rebuilt here, so the
 * report goes nowhere.
 */
public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
    }
}
