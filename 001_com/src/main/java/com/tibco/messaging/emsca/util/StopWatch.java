/*
 * Times code with shared static fields. end adds the time since the last start to a running total,
 * then prints the message and that total.
 */
package com.tibco.messaging.emsca.util;

public class StopWatch {

	static long total;
	static long start;
	static long end;
	
	public static void start() {
		start = System.currentTimeMillis();
	}
	
	
	public static void end(String m) {
		end = System.currentTimeMillis();
		if (m!=null) System.out.print(m);
		total += (end - start);
		System.out.println(total);
		System.out.println();
	}
}
