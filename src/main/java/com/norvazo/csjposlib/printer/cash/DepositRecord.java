package com.norvazo.csjposlib.printer.cash;

/**
 * One queued deposit reading for the DataListener.
 */
final class DepositRecord
{
	final int amount;
	final String counts;

	DepositRecord(int amount, String counts)
	{
		this.amount = amount;
		this.counts = counts;
	}
}
