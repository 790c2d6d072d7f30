package com.elvodor.mk9;
import android.content.Context;
import java.io.File;
final class PerfBoost {
    static PerfBoost start(Context c, int level) { return null; /* TODO stand-in */ }
    void onFrame(long nanos) { /* TODO stand-in */ }
    void close() { /* TODO stand-in */ }
    static long cpuTicks(File stat) { return -1; /* TODO stand-in */ }
}
