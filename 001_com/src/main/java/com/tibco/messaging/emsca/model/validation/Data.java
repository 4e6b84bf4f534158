package com.tibco.messaging.emsca.model.validation;

/**
 * This Enum provides well known data sizes fitting the convention of a
 * capacity, multiplier and name representing well known units such as
 * bytes, kilobytes, megabytes and gigabytes.
 *
 * The multipliers are powers of 1024.
 */
public enum Data {
    /**
     * Multipliers are KB 1,024, MB 1,048,576 and GB 1,073,741,824.
     */
    BYTES(1L), KB(1024), MB(1024 * 1024L), GB(1024 * 1024 * 1024L);

    private final long bytesPerUnit;

    Data(long bytesPerUnit) {
        this.bytesPerUnit = bytesPerUnit;
    }

    long getMultiplier() {
        return bytesPerUnit;
    }

    /**
     * Convenience method to convert the value in any units into the equivalent bytes.
     *
     * @param unit
     *            Null or BYTES are treated the same. KB MB and GB will multiply the
     *            capacity by the corresponding amount.
     * @param value
     *            The value to multiply by the multiplier. Null values are treated as
     *            zero.
     * @return The value of the capacity in bytes.
     */
    public static long byteCapacity(Data unit, Long value) {
        // A null unit counts as bytes.
        if (unit == null) {
            unit = BYTES;
        }
        if (value == null) {
            return 0;
        }
        // Example: MB with value 3 gives 3 × 1,048,576 = 3,145,728 bytes.
        return unit.bytesPerUnit * value;
    }

}
