package com.norvazo.csjposlib.printer.cash;

import com.norvazo.csjposlib.core.port.Port;
import com.norvazo.csjposlib.core.port.PortException;

/**
 * On a line of the device's own (not tunneled), takes what the device sends between requests,
 * such as a reply that came after its request gave up, so that it is not read as the reply to
 * the next request. A tunneled line drops what comes outside its frames itself.
 */
final class ReceiveThread extends Thread
{
	private final CashDepositDevice device;

	ReceiveThread(CashDepositDevice device)
	{
		super("CashDevice receive");
		this.device = device;
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[1024];
		while (device.receiveActive) {
			Port connection = device.connection;
			if (connection == null) {
				break;
			}
			synchronized (connection.lock) {
				try {
					int count = connection.read(buffer, buffer.length);
					if (count > 0) {
						connection.handleReceived(buffer, count);
					}
				} catch (PortException e) {
				}
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
	}
}
