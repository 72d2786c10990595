/*
 * Stand-in for the vendor's persistence library: collectors of Records.
 */
package com.zoho.mickey.ds;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class RecordCollectors {

	private RecordCollectors() {
	}

	public static Collector<Record, ?, List<Record>> toReadOnlyList() {
		return Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList);
	}
}
