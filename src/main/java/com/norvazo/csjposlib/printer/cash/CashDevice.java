package com.norvazo.csjposlib.printer.cash;

import com.norvazo.csjposlib.core.port.Port;
import com.norvazo.csjposlib.printer.PrinterConnector;

/**
 * A cash changer (bills and coins) on the port of a PrinterConnector: deposits, dispensing,
 * counts and collection. Methods return 0 or a result code (1003 not connected, 1101 illegal,
 * 1102 device off, 1105 no reply, 1301/1302 refused, 1304 waiting for removal, 1305 error).
 * Status changes reach the StatusListener and deposited counts the DataListener.
 */
public abstract class CashDevice
{
	int deviceFunction;
	/** The port of the PrinterConnector; tunneled when the device hangs behind the printer. */
	Port connection;
	/** 2001 online, 2002 off, 2003 offline; -1 before the first status read. */
	int status;
	/** 0, 11 empty, 12 near empty or 31 error. */
	int deviceStatus;
	/** 1 counting, 2 ended, 3 fixed, 5 jammed. */
	int depositState;
	/** 0, 21 full or 22 near full. */
	int fullStatus;
	/** Cash waits at the outlet to be taken. */
	boolean waitingRemoval = false;
	/** Amount and counts of the current deposit. */
	int depositAmount;
	String depositCounts = "";
	/** The amount beginDeposit sends (0 to 999999). */
	int changeSetting;

	/**
	 * The cash deposit device on the port printerConnector has opened (set
	 * printerConnector.connection.tunneled first when the device hangs behind the printer);
	 * call connect() next.
	 */
	public static CashDevice getInstance(PrinterConnector printerConnector, int deviceFunction)
	{
		return new CashDepositDevice(printerConnector, deviceFunction);
	}

	public abstract void setStatusListener(StatusListener listener);
	public abstract void setDataListener(DataListener listener);
	public abstract int connect();
	public abstract int disconnect();
	public abstract int beginCashReturn();
	public abstract int beginDeposit();
	public abstract int beginDepositOutside();
	public abstract int changeMode(int mode);
	public abstract int childLock(int lockStatus);
	public abstract int close(int closeMechanism, int stopSeconds, byte[][] currentCounts);
	public abstract int closeDataRead(int mode, byte[][] record);
	public abstract int collect(int collectMode, int at);
	public abstract int collectCount(String collectAndCurrentCounts);
	public abstract int depositDataRead(String[] outBillCounts);
	public abstract int dispenseCash(String amounts);
	public abstract int dispenseCashOutside(String amounts);
	public abstract int dispenseChange(int change_amount);
	public abstract int dispenseChangeOutside(int amount);
	public abstract int endDeposit(int action);
	public abstract int fixDeposit();
	public abstract int getChangeSetting();
	public abstract int getDeviceFunction();
	public abstract int memoryClear(int control);
	public abstract int openDrawer(int storeAndRecordDrawer);
	public abstract int pauseDeposit();
	public abstract int readCashCounts(String[] outFullCurrentCounts, String[] outFullBaseCounts, boolean[] outFed);
	public abstract int readDepositMode(int[] mode);
	public abstract int reset();
	public abstract int restartDeposit();
	public abstract int salesRegister(int salesAmount);
	public abstract int sendCommand(byte[] commandBuffer, byte[][] responseBuffer);
	public abstract int setChangeSetting(int changeSetting);
	public abstract int setDepositMode(int mode);
	public abstract int setDeviceFunction(int deviceFunction);
	public abstract int sswSet(int pos1, int pos2, int pos3);
	public abstract int supply();
	public abstract int supplyCounts(int addCurrentCounts, String[] outFullCounts);
	public abstract int timeSet(String timestamp);
}
