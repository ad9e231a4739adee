package com.norvazo.csjposlib.printer.cash;

/**
 * Told each change of a CashDevice's state, in the order they were read.
 */
public interface StatusListener
{
	/**
	 * status: 2001 online, 2002 off, 2003 offline; 11 empty, 12 near empty, 13 empty cleared;
	 * 21 full, 22 near full, 23 full cleared; 31 error, 32 error cleared; 101 cash waits for
	 * removal, 102 removed.
	 */
	void statusUpdate(int status);
}
