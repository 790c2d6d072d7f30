package com.elvodor.mk9;
import android.content.Context;
final class PerfReport {
    static String build(Context c) { throw new UnsupportedOperationException("TODO"); }
}
