package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Stand-in for the ad service's conversion reporter (reportWithConversionId): an ad service, not
 * rebuilt here, so the report goes nowhere.
 */
public class a_2 {
    public static void a(Context context, String conversionId, String label, String value, boolean repeatable) {
    }
}
