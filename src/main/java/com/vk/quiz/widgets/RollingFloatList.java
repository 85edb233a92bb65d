/*
 * Keeps a sliding window of Float values that drops the oldest entry once capacity is reached, and
 * averages whatever the window currently holds.
 */
package com.vk.quiz.widgets;

import java.util.ArrayList;

public class RollingFloatList extends ArrayList {
	private final int capacity;

	public RollingFloatList() {
		this(10);
	}

	public RollingFloatList(int capacity) {
		super();

		this.capacity = capacity;
	}

	public boolean addLimited(Float o) {
		//Remove if needed
		if (size() >= capacity) {
			remove(0);
		}

		//Add
		return super.add(o);
	}

	public Float addAndAverage(Float item) {
		addLimited(item);

		return average();
	}

	public Float average() {
		float result = 0f;

		for (Object each : this) {
			result += (Float) each;
		}

		// On an empty list this is 0f / 0, which yields NaN rather than throwing.
		return result / size();
	}

	@Override
	public boolean add(Object item) {
		return addLimited((Float) item);
	}
}
