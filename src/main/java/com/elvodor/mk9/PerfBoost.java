package com.elvodor.mk9;
import android.content.Context;
import java.io.File;
final class PerfBoost {
    static PerfBoost start(Context c, int level) { throw new UnsupportedOperationException("TODO"); }
    void onFrame(long nanos) { throw new UnsupportedOperationException("TODO"); }
    void close() { throw new UnsupportedOperationException("TODO"); }
    static long cpuTicks(File stat) { throw new UnsupportedOperationException("TODO"); }
}
