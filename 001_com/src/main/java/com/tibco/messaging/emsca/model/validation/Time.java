package com.tibco.messaging.emsca.model.validation;

/**
 * Possible time unit types.
 * 
 * The constraints may support a subset of these units. 
 */
public enum Time {
	/** The millisecond unit */
	MSEC(1),
	/** The second unit */
	SEC(1000),
	/** The minute unit */
	MIN(1000*60),
	/** The hour unit */
	HOUR(1000*60*60),
	/** The day unit */
	DAY(1000*60*60*24);

	private final long millisPerUnit;

	private Time(long millis) {
		millisPerUnit = millis;
	}

	long getMultiplier() {
		return millisPerUnit;
	}
	
	/**
	 * Converts the provided value in unit to milliseconds.
	 * 
	 * @param unit
	 * @param value
	 * @return
	 */
	public static long millis(Time unit, Long value) {
		if (unit == null) {
			unit = SEC;
		}
		if (value == null) {
			return 0;
		}

		// For example, MIN with 5 gives 300000. A null unit counts as seconds, and a null value
		// gives 0.
		return unit.millisPerUnit * value;
	}
}
