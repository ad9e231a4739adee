package com.norvazo.csjposlib.printer.cash;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.Port;

/**
 * Watches the device while it is connected. A device behind a LAN printer is marked off (2002)
 * while the printer reports itself offline over SNMP. Otherwise it reads the device's status,
 * which queues its changes, and while a deposit runs, the deposit's counts, which queue a
 * DepositRecord when they change.
 */
final class MonitorThread extends Thread
{
	private final CashDepositDevice device;

	MonitorThread(CashDepositDevice device)
	{
		super("CashDevice monitor");
		this.device = device;
	}

	@Override
	public void run()
	{
		byte[] code = new byte[1];
		boolean[] depositRunning = new boolean[1];
		while (device.monitorRunning) {
			Port connection = device.connection;
			if (connection == null) {
				break;
			}
			if (printerOffline(connection)) {
				CashDepositDevice.markOff(device);
			} else {
				synchronized (connection.lock) {
					if ((CashDepositDevice.readStatus(device, code, depositRunning) == 0) && depositRunning[0]) {
						device.readDepositData();
					}
				}
			}
			CashDepositDevice.waitWhileReceiving(device);
		}
	}

	private boolean printerOffline(Port connection)
	{
		// handle is 0 unless the printer is on the LAN.
		if (!connection.tunneled || (device.handle == 0)) {
			return false;
		}
		try {
			return CashDepositDevice.queryNetworkStatus(device);
		} catch (PrinterException e) {
			return false;
		}
	}
}
