package com.norvazo.csjposlib.printer.cash;

/**
 * Told the amount and counts of a deposit each time they change while it runs.
 */
public interface DataListener
{
	/** depositCounts: "1:n,5:n,10:n,50:n,100:n,500:n;1000:n,2000:n,5000:n,10000:n". */
	void dataReceived(int depositAmount, String depositCounts);
}
