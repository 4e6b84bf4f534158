/*
 * Collects counters and size statistics for buffer handles and exposes them through the management
 * interface, so they can be read or reset over JMX. Package code updates the atomic fields
 * directly and feeds sizes through tallySize. The getters derive totals, averages and explicit
 * releases from those fields. Whether anything is recorded is set by a static flag on
 * NativeBufHandle.
 */
package com.tibco.tibems.tibemsd.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A class for collecting statistical information regarding the NativeBufHandle
 * class.
 * 
 */

public class NativeBufHandleStats implements NativeBufHandleStatsMBean {
    
    volatile AtomicLong nativeCreated;
    volatile AtomicLong javaCreated;
    /**
     * Starts at Long.MAX_VALUE, so getMinSize reports that value until the first tallySize call.
     */
    volatile AtomicLong minSize;
    volatile AtomicLong maxSize;
    volatile AtomicLong totalSize;
    volatile AtomicLong totalRelease;
    volatile AtomicLong finalizeRelease;
    
    public NativeBufHandleStats() {
        resetStats();
    }
    
    public void enable(boolean enable) {
    	// The flag is static, so it switches recording for every handle, not just this instance.
    	NativeBufHandle.mBeanEnabled = enable;
    }

    public long getAvgSize() {
        if (nativeCreated.get() + javaCreated.get() == 0) {
            return 0;
        }        
        // Integer division: a totalSize of 300 over 2 native and 1 java creation gives 100.
        return this.totalSize.get() / (nativeCreated.get() + javaCreated.get());
    }

    public long getExplicitRelease() {
        // Counts releases that did not come from finalization, for example 10 total minus 3
        // finalize gives 7.
        return totalRelease.get() - finalizeRelease.get();
    }

    public long getFinalizeRelease() {
        return finalizeRelease.get();
    }

    public long getJavaCreated() {
        return javaCreated.get();
    }

    public long getMaxSize() {
        return maxSize.get();
    }

    public long getMinSize() {
        return minSize.get();
    }

    public long getNativeCreated() {
        return nativeCreated.get();
    }

    public long getTotalCreated() {
        return javaCreated.get() + nativeCreated.get();
    }

    public long getTotalReleased() {
        return totalRelease.get();
    }
    
    public boolean isEnabled() {
    	return NativeBufHandle.mBeanEnabled;
    }
        
    public void resetStats() {
        // Fresh objects are assigned rather than set to zero, and the fields are volatile, so
        // readers see the new counters.
        this.nativeCreated = new AtomicLong(0L);
        this.javaCreated = new AtomicLong(0L);
        this.minSize = new AtomicLong(Long.MAX_VALUE);
        this.maxSize = new AtomicLong(0L);
        this.totalSize = new AtomicLong(0L);
        this.totalRelease = new AtomicLong(0L);
        this.finalizeRelease = new AtomicLong(0L);
    }
    
    void tallySize(long size) {
        totalSize.addAndGet(size);
        minSize.accumulateAndGet(size, Math::min);
        maxSize.accumulateAndGet(size, Math::max);
    }

}
