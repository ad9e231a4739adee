package com.norvazo.csjposlib.printer.cash;

/**
 * One queued status change for the StatusListener.
 */
final class StatusEvent
{
	private final int status;

	StatusEvent(int status)
	{
		this.status = status;
	}

	int getStatus()
	{
		return status;
	}
}
