package com.norvazo.csjposlib.printer.cash;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts per denomination as callers write them: "denomination:count" entries joined by ","
 * (coins) and ";" (then bills), in any order, for example "100:3;1000:2".
 */
final class CashCounts
{
	/** The denominations the device counts. */
	private static final int[] DENOMINATIONS = { 1, 5, 10, 50, 100, 500, 1000, 2000, 5000, 10000 };

	private final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
	private int maxCount = 0;

	/**
	 * Takes the counts of text; false when an entry is not "denomination:count" with a
	 * denomination the device counts, or names one twice. "" holds no entry.
	 */
	boolean parse(String text)
	{
		counts.clear();
		maxCount = 0;
		if (text == null) {
			return false;
		}
		if (text.length() == 0) {
			return true;
		}
		for (String entry : text.split("[,;]", -1)) {
			if (!entry.matches("\\d{1,9}:\\d{1,9}")) {
				return false;
			}
			int colon = entry.indexOf(':');
			int denomination = Integer.parseInt(entry.substring(0, colon));
			int count = Integer.parseInt(entry.substring(colon + 1));
			if (!known(denomination) || (counts.put(denomination, count) != null)) {
				return false;
			}
			maxCount = Math.max(maxCount, count);
		}
		return true;
	}

	private static boolean known(int denomination)
	{
		for (int known : DENOMINATIONS) {
			if (known == denomination) {
				return true;
			}
		}
		return false;
	}

	int getEntryCount()
	{
		return counts.size();
	}

	/** The highest count of any entry. */
	int getMaxCount()
	{
		return maxCount;
	}

	/** The count of denomination, 0 when no entry names it. */
	int getCount(int denomination)
	{
		Integer count = counts.get(denomination);
		return (count != null) ? count : 0;
	}
}
