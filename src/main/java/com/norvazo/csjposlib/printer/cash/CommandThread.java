package com.norvazo.csjposlib.printer.cash;

/**
 * Hands the queued status changes to the StatusListener and the queued deposit readings to the
 * DataListener, in order, while the device is connected.
 */
final class CommandThread extends Thread
{
	private final CashDepositDevice device;

	CommandThread(CashDepositDevice device)
	{
		super("CashDevice events");
		this.device = device;
	}

	@Override
	public void run()
	{
		String[] record = new String[1];
		while (device.commandRunning) {
			int status;
			while ((status = device.nextStatusEvent()) != 0) {
				StatusListener listener = device.statusListener;
				if (listener != null) {
					listener.statusUpdate(status);
				}
			}
			int amount = CashDepositDevice.takeDepositRecord(device, record);
			while (record[0].length() > 0) {
				DataListener listener = device.dataListener;
				if (listener != null) {
					listener.dataReceived(amount, record[0]);
				}
				amount = CashDepositDevice.takeDepositRecord(device, record);
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
	}
}
