/*
 * Drives a cash handling device over the connection of a PrinterConnector. Commands are framed
 * with STX and DC1, end with ETX and an XOR check byte, and come back as either a one-byte control
 * reply or a DLE STX data block. The working public commands check connected and status 2002, and
 * most also check checkBlocked. They then hold connection.lock while sendAndReceive writes the
 * request and receiveReply, readBytes and parseResponse collect the answer, with one
 * EOT-and-resend retry when the reply is a NAK. processStatusReply turns a status block into the
 * inherited status, error, full, count and removal properties and queues a numbered event for each
 * change, which nextStatusEvent drains; readDepositData likewise queues DepositRecords for
 * pollDepositRecord. connect runs initDevice and only then starts the worker threads, which
 * disconnect stops before closing the connection.
 */
package com.norvazo.csjposlib.printer.cash;

import com.norvazo.csjposlib.common.SnmpClient;
import com.norvazo.csjposlib.common.TraceLog;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.PortConstants;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.core.util.ByteArrayBuilder;
import com.norvazo.csjposlib.printer.PrinterConnector;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * The fields status, depositState, deviceStatus, fullStatus, waitingRemoval, depositCounts,
 * depositAmount, changeSetting, connection and deviceFunction are not declared here, so they come
 * from CashDevice or a type above it.
 */
final class CashDepositDevice extends CashDevice
{
	/**
	 * Copied from the connector in the constructor and passed to SnmpClient.queryStatus by
	 * queryNetworkStatus.
	 */
	int handle = 0;
	/**
	 * FIFO of deposit readings: readDepositData appends and pollDepositRecord removes from the
	 * front, both while synchronized on this Vector.
	 */
	private Vector<DepositRecord> depositRecords = null;
	/**
	 * FIFO of event codes: addStatusEvent appends and nextStatusEvent removes from the front, both
	 * synchronized on this Vector so the status poller and the event reader never interleave.
	 */
	private Vector<StatusEvent> statusEvents = null;
	/**
	 * Set true only at the end of a successful connect and false by disconnect; the working
	 * commands return 1003 while it is false.
	 */
	private boolean connected = false;
	private Thread receiveThread;
	/**
	 * Volatile because other threads read it; connect sets it true even on tunneled links where no
	 * receive thread is started, and waitWhileReceiving tests it.
	 */
	volatile boolean receiveActive = false;
	private Thread monitorThread;
	/**
	 * Volatile stop flag; disconnect clears it and then joins the monitor thread for up to one
	 * second.
	 */
	volatile boolean monitorRunning;
	private Thread commandThread;
	/**
	 * Volatile stop flag for the command thread, cleared by disconnect before its join.
	 */
	volatile boolean commandRunning;
	StatusListener statusListener = null;
	DataListener dataListener = null;
	/**
	 * Last error derived by processStatusReply, either 0 or 31; checkBlocked returns 1305 while it
	 * is 31.
	 */
	private int errorState;
	/**
	 * Last count state derived from status bytes 10 to 17: 0, 11 or 12.
	 */
	private int countStatus;
	/**
	 * Second byte of the latest status block; initDevice resets it to 0.
	 */
	private byte lastResponseCode;
	


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//public CashDepositDevice(PrinterConnector printerConnector, int deviceFunction)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CashDepositDevice(PrinterConnector printerConnector, int deviceFunction) {

		// Both queues start empty with capacity 0 and grow as events and records arrive.
		depositRecords = new Vector<DepositRecord>(0);
		statusEvents = new Vector<StatusEvent>(0);

		this.deviceFunction = deviceFunction;
		// The connection object is shared with the connector, so its lock field serializes every
		// command sent from this class with other users of the same link.
		connection = printerConnector.connection;
		handle = printerConnector.handle;

		new TraceLog("CSJPOSLibS");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//private void addStatusEvent(int status)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**@comment
	  statusEventsに、機器ステータスリスナーに通知する1件のイベント情報を登録する。
	  キューに登録するだけで、取り出しはnextStatusEventで行う。
	 */
	private void addStatusEvent(int status) {
		// The event object is created inside the lock, so construction and append happen as one
		// step with respect to nextStatusEvent.
		synchronized (this.statusEvents) {
			StatusEvent status_event = new StatusEvent(status);
			this.statusEvents.add(status_event);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//final void setStatus(int status)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**@comment
	  機器状態(ステータス)プロパティを設定する。
	  変更があった場合は、イベントをキューに登録する。
	  */
	final void setStatus(int status)
	{
		// initDevice sets status to -1, so the first status read that yields 2001 or 2003 queues
		// an event; repeating the same value queues nothing.
		if (this.status != status) {	// プロパティ変更あり
			this.status = status;
			addStatusEvent(status);
		}
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//private void setDepositState(int status)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**@comment
	  計数状態(DepositStatus)プロパティを設定する。
	  */
	private void setDepositState(int status)
	{
		// Unlike setStatus, a change here queues no event; deposit state only steers
		// readDepositData and the deposit branch of processStatusReply.
		if (this.depositState != status) {	// プロパティ変更あり
			this.depositState = status;
		}
	}

	/**
	 * Static package-level entry that forwards to processStatusReply, letting other classes of the
	 * package poll status without access to the private method.
	 */
	static int readStatus(CashDepositDevice device, byte[] outCode, boolean[] outEnded) {
		return device.processStatusReply(outCode, outEnded);
	}

	/**
	 * Static package-level entry that forwards to pollDepositRecord; returns the amount and puts
	 * the counts string into outRecord[0].
	 */
	static int takeDepositRecord(CashDepositDevice device, String[] outRecord) {
		return device.pollDepositRecord(outRecord);
	}

	/**
	 * Accepts only a one-byte buffer whose byte is one of the listed control codes: it copies that
	 * byte to response[0] and returns 0. Any other input leaves response[0] at 0 and returns -1;
	 * for example {21} gives 0 with response 21, while {6, 6} or {65} give -1.
	 */
	private static int parseSingleByteReply(byte[] buffer, byte[] response) {
		int responseCode = -1;
		boolean okay = false;
		response[0] = 0;
		if (buffer.length != 1) {
			return responseCode;
		}

		switch (buffer[0]) {
		case 6:		// ACK
		case 17:		// DC1
		case 18:		// DC2
		case 19		: // DC3
		case 20		: // DC4
		case 21		: // NAK
		case 23		: // ETB
		case 24		: // CAN
		case 26		: // SUB
			okay = true;
		}

		if (okay) {
			response[0] = buffer[0];
			responseCode = 0;
		}
		return responseCode;
	}


	/**
	 * Sends the fixed status request and decodes the payload that parseResponse extracts from the
	 * DLE STX block. Indexes 0 to 21 are read, so the payload must hold at least 22 bytes.
	 * outCounts[0] receives payload byte 1 and outEnded[0] becomes true when byte 2 is 49.
	 * Properties are updated through setStatus, setDepositState and direct assignments, each
	 * queuing events on change.
	 */
	private int processStatusReply(byte[] outCounts, boolean[] outEnded)
	{
		// Unlike the other requests, this one carries its final check byte as a literal instead of
		// computing it with checksum.
		byte[] request = new byte[] {
				2, 17, 72, 48, 48, 3, 90
		};
		byte[][] buffer = new byte[][] { 
				new byte[0]
		};
		int errCode = 0;
		int newStatus = this.status;
		int baseDepositStatus = this.depositState;
		// Value kept when payload byte 2 is 48; readDepositData queues no records while
		// depositState is 2.
		int depositStatus = 2;
		boolean hasBill = false;
		outCounts[0] = 0;
		outEnded[0] = false;

		errCode = sendAndReceive(request, buffer);
		if (errCode != 0) {
			return errCode;
		}

		// A one-byte buffer means parseResponse returned a control code such as ACK instead of a
		// data block, so there is no status to decode.
		if (buffer[0].length == 1) {
			return 1104;
		}

		byte statusByte = buffer[0][1];
		outCounts[0] = statusByte;
		if (statusByte != lastResponseCode) {
			this.lastResponseCode = statusByte;
		}


		// Byte 1 picks the status: 49 to 51 give 2003, and 48 or 52 to 57 give 2001. Any other
		// value leaves newStatus at the current status, so no event follows unless bit 3 below
		// applies.
		switch (statusByte) {
		case 49:
		case 50:
		case 51: {
			newStatus = 2003;
			break;
		}
		case 48:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57: {
			newStatus = 2001;
			break;
		}
		}

		// Bit 3 of byte 0 forces 2003 whatever byte 1 said; for example byte 0 equal to 0x48 has
		// 0x08 set and gives 2003.
		if ((buffer[0][0] & 0x8) != 0) {
			newStatus = 2003;
		}

		// deviceError ends as 31 when byte 1 is 49, or when byte 3 is 69 and byte 4 is 50 or 51;
		// in every other case it is 0.
		int deviceError = 0;
		switch (statusByte) {
		case 49: {
			deviceError = 31;
			break;
		}
		default: 
			deviceError = 0;
		}

		if ((buffer[0][3] == 69) && ((buffer[0][4] == 50) || 
				(buffer[0][4] == 51))) {
			deviceError = 31;
		}

		// Byte 2 selects the deposit state: 48 keeps the default 2; 49 marks the cycle ended; any
		// other value keeps the current state.
		switch (buffer[0][2]) {
		case 48:
			outEnded[0] = false;
			break;
		case 49: {
			outEnded[0] = true;
			// Starting from the current state, a state other than 3 becomes 1, and a 49 in byte 20
			// or 21 or the 69 then 50 or 51 pattern in bytes 3 and 4 forces 5. For example, with
			// state 3, bytes 20 and 21 equal to 48 and byte 3 not 69, the state stays 3.
			depositStatus = baseDepositStatus;
			if (this.depositState != 3) {
				depositStatus = 1;
			}

			for (int i = 20; i <= 21; i++) {
				if (buffer[0][i] != 49) {
					continue;
				}
				depositStatus = 5;
			}

			if (buffer[0][3] == 69) {
				if ((buffer[0][4] == 50) || (buffer[0][4] == 51))
				{
					depositStatus = 5;
				}
			}
			break;
		}
		default: {
			depositStatus = baseDepositStatus;
		}

		}

		// Masking with 0xF4 keeps bits 7, 6, 5, 4 and 2, and only a result of 48 means nothing
		// waits for removal; byte 0x31 masks to 0x30 and gives false, while 0x34 stays 0x34 and
		// gives true.
		switch ((byte)(buffer[0][9] & 0xF4)) {
		case 48: {
			hasBill = false;
			break;
		}
		default: {
			hasBill = true;
		}
		}

		int countState = 0;
		int nearFullStatus = 0;
		// Scans bytes 10 to 17. A 49 sets countState 11 and wins over 12, a 50 sets 12 only if
		// nothing was set, a 52 sets nearFullStatus 21 and wins over 22, and a 51 sets 22 only if
		// unset. For example, bytes 50 then 49 end with 11, and bytes 51 then 52 end with 21.
		for (int i = 10; i <= 17; i++) {
			switch (buffer[0][i]) {
			case 49: // '1'
				countState = 11;
				break;
			case 50: // '2'
				if (countState == 0)
					countState = 12;
				break;
			case 51: // '3'
				if (nearFullStatus == 0)
					nearFullStatus = 22;
				break;
			case 52: // '4'
				nearFullStatus = 21;
				break;
			}

		}

		int newFullStatus = nearFullStatus;
		// The low bit of byte 18 or 19 raises the full state to 21 even when no near-full digit
		// was found.
		if (((buffer[0][18] & 1) != 0) || ((buffer[0][19] & 1) != 0)) {
			newFullStatus = 21;
		}

		setStatus(newStatus);

		// deviceError is only 0 or 31, so this block handles entering or leaving the error.
		// deviceStatus becomes 31 on entry and 0 on exit, and the queued event is 31 on entry and
		// 32 on exit.
		int currentError = this.errorState;
		if (currentError != deviceError) {
			if (deviceError == 31) {
				this.deviceStatus = deviceError;
			} else if (currentError == 31) {
				this.deviceStatus = deviceError;
			}

			this.errorState = deviceError;
			if (deviceError == 0)
				addStatusEvent(32);
			else {
				addStatusEvent(deviceError);
			}
		}

		setDepositState(depositStatus);
		// A change in the removal flag queues 101 when something becomes present and 102 when it
		// clears; checkBlocked returns 1304 while the flag is true.
		if (this.waitingRemoval != hasBill) {
			this.waitingRemoval = hasBill;
			addStatusEvent(this.waitingRemoval ? 101 : 102);
		}
		// A full-state change queues 21 or 22 as found, or 23 when it returns to 0.
		if (this.fullStatus != newFullStatus) {
			this.fullStatus = newFullStatus;
			if (this.fullStatus == 0) {
				addStatusEvent(23);
			} else {
				addStatusEvent(newFullStatus);
			}
		}

		// deviceStatus takes countState when it is nonzero, or when it clears while deviceStatus
		// is still 11 or the previous count state was 12. Both tests use values from before the
		// update on the next line. The queued event is 11 or 12, or 13 when cleared.
		if (this.countStatus != countState) {
			if ((countState != 0) || (this.deviceStatus == 11) || (this.countStatus == 12)) {
				this.deviceStatus = countState;
			}
			this.countStatus = countState;

			if (countState == 0) {
				addStatusEvent(13);
			} else {
				addStatusEvent(countState);
			}
		}

		// Reaching this point means sendAndReceive succeeded, so errCode is 0.
		return errCode;
	}

	/**
	 * Turns raw received bytes into either a one-byte control reply or a block payload. A leading
	 * 6 or 23 returns 0, 21 returns -1, 24 returns 1301, and the other listed codes return 1302,
	 * each with that byte as the reply. Otherwise it searches for a DLE STX block; empty input
	 * returns 1105.
	 */
	private static int parseResponse(byte[] received, byte[][] reply) {
		int errorCode = 0;
		boolean isSource = false;
		int tempBlockLength = 0;
		ByteArrayBuilder replyBuilder = new ByteArrayBuilder();
		byte[] source = null;

		reply[0] = new byte[0];
		if (received.length <= 0) {
			return 1105;
		}

		switch (received[0]) {
		case 6:
			errorCode = 0;
			isSource = true;
			break;
		case 7:
		case 17:
		case 18:
		case 19:
		case 20:
		case 26:
		case 127:
			errorCode = 1302;
			isSource = true;
			break;
		case 21:
			isSource = true;
			errorCode = -1;
			break;
		case 23:
			isSource = true;
			errorCode = 0;
			break;
		case 24:
			errorCode = 1301;
			isSource = true;
			break;
		}

		// The -1 for 21 is what makes sendAndReceive send EOT and resend the request once.
		if (isSource) {
			source = new byte[1];
			source[0] = received[0];
			reply[0] = source;
			return errorCode;
		}

		// DLE STX で始まるブロックを探す
		for (int i = 0; i < received.length; ) {
			tempBlockLength = received.length - i;
			// A position matches either as a lone final 16, or as 16 followed by 2 with at least
			// two bytes left.
			if (((tempBlockLength != 1) || (received[i] != 16))
					&& ((tempBlockLength < 2) || (received[i] != 16) || (received[(i + 1)] != 2))) {
				errorCode = 1105;
				i++; 
				continue;
			}

			if (tempBlockLength >= 4) {
				// The length comes from the low nibbles of the two bytes after DLE STX; for
				// example 0x31 then 0x36 gives (1 << 4) + 6 = 22, the size of a status payload.
				int blockLength = ((received[(i + 2)] & 0xF) << 4) + (received[(i + 3)] & 0xF);
				// A full block needs DLE STX, two length bytes, the payload and two more bytes, so
				// a 22-byte payload at i = 0 needs 28 received bytes.
				if (blockLength <= received.length - i - 4 - 2) {
					byte code = 0;
					int j = i + 2;

					// XORs from the first length byte through the byte after the payload and
					// compares the result with the next byte; for a 22-byte payload at i = 0 that
					// is bytes 2 to 26 checked against byte 27.
					for (int length = i + blockLength + 4 + 2 - 1; j < length; j++) {
						code = (byte)(code ^ received[j]);
					}
					if (code != received[j]) {
						return 1105;
					}

					// Only the payload is handed back, without DLE STX, length or trailing bytes,
					// so callers index fields from 0.
					replyBuilder.append(received, i + 4, blockLength);
					source = replyBuilder.getBytes();
					reply[0] = source;
					return 0;
				}
			}
			return 0;
		}

		// Reached only when no DLE STX or trailing DLE was found, leaving errorCode at 1105.
		return errorCode;
	}


	/**
	 * Reads the deposit counts. The payload is fixed-width ASCII decimal fields from the 10000
	 * bill down to the 1 coin: four 3-digit bill fields at offsets 0, 3, 6 and 9, then six 4-digit
	 * coin fields at 12 to 32, which makes 36 bytes. A short payload or a non-digit field is
	 * caught and turned into 1104.
	 */
	private int readDepositCounts(int[] outTotal, String[] outCounts)
	{
		// 計数データを読み出す
		byte[] request = new byte[] {
				2, //<STX>
				17, // <DC1>
				111, // o
				48, //(固定)
				48, //(固定)
				3, //<ETX>
				0
		};
		// checksum leaves out the leading STX and the slot it fills, so the check covers DC1
		// through ETX.
		request[6] = checksum(request);
		byte[][] bufferReponse = new byte[][] { 
				new byte[0]
		};
		// The string lists coins, then a semicolon, then bills, the same layout initDevice and
		// beginDeposit use for their all-zero reset value, so readDepositData can compare strings
		// directly.
		String groupcount = "";
		byte[] countDigits3 = new byte[3];
		byte[] countDigits4 = new byte[4];
		int errorCode = 0;
		int totalAmount = 0;
		outTotal[0] = 0;
		outCounts[0] = "";

		errorCode = sendAndReceive(request, bufferReponse);

		if (errorCode == 0)
		{
			try {
				//        1円金種
				System.arraycopy(bufferReponse[0], 32, countDigits4, 0, 4);
				int deposited1 = Integer.parseInt(new String(countDigits4, "UTF-8"));
				//        5円金種
				System.arraycopy(bufferReponse[0], 28, countDigits4, 0, 4);
				int deposited5 = Integer.parseInt(new String(countDigits4, "UTF-8"));
				//		  10円金種
				System.arraycopy(bufferReponse[0], 24, countDigits4, 0, 4);
				int deposited10 = Integer.parseInt(new String(countDigits4, "UTF-8"));
				//        50円金種
				System.arraycopy(bufferReponse[0], 20, countDigits4, 0, 4);
				int deposited50 = Integer.parseInt(new String(countDigits4, "UTF-8"));
				//		  100円金種
				System.arraycopy(bufferReponse[0], 16, countDigits4, 0, 4);
				int deposited100 = Integer.parseInt(new String(countDigits4, "UTF-8"));
				//        500円金種
				System.arraycopy(bufferReponse[0], 12, countDigits4, 0, 4);
				int deposited500 = Integer.parseInt(new String(countDigits4, "UTF-8"));
				//		  1000円金種
				System.arraycopy(bufferReponse[0], 9, countDigits3, 0, 3);
				int deposited1000 = Integer.parseInt(new String(countDigits3, "UTF-8"));
				//        2000円金種
				System.arraycopy(bufferReponse[0], 6, countDigits3, 0, 3);
				int deposited2000 = Integer.parseInt(new String(countDigits3, "UTF-8"));
				//        5000円金種
				System.arraycopy(bufferReponse[0], 3, countDigits3, 0, 3);
				int deposited5000 = Integer.parseInt(new String(countDigits3, "UTF-8"));
				//        10000円金種
				System.arraycopy(bufferReponse[0], 0, countDigits3, 0, 3);
				int deposited10000 = Integer.parseInt(new String(countDigits3, "UTF-8"));

				groupcount = groupcount + "1:" + deposited1;
				groupcount = groupcount + ",5:" + deposited5;
				groupcount = groupcount + ",10:" + deposited10;
				groupcount = groupcount + ",50:" + deposited50;
				groupcount = groupcount + ",100:" + deposited100;
				groupcount = groupcount + ",500:" + deposited500;
				groupcount = groupcount + ";1000:" + deposited1000;
				groupcount = groupcount + ",2000:" + deposited2000;
				groupcount = groupcount + ",5000:" + deposited5000;
				groupcount = groupcount + ",10000:" + deposited10000;

				// Example: a 10000 field of "002", a 100 field of "0003" and all other fields zero
				// give 2 × 10000 + 3 × 100 = 20300.
				totalAmount = (deposited1 * 1 + 0 + deposited5 * 5 + deposited10 * 10 + deposited50 * 50 + deposited100 * 100 + deposited500 * 500 + deposited1000 * 1000 + deposited2000 * 2000 + deposited5000 * 5000 + deposited10000 * 10000);

				outTotal[0] = totalAmount;	// 合計金額
				outCounts[0] = groupcount;	// まとめ
			} catch (Exception e) {
				errorCode = 1104;
			}
		}

		return errorCode;
	}


	/**
	 * Pops the oldest DepositRecord, putting its counts in outRecord[0] and returning its amount.
	 * With an empty queue it returns 0 with an empty string, so a zero amount alone does not show
	 * whether a record was taken.
	 */
	private int pollDepositRecord(String[] outRecord)
	{
		synchronized (this.depositRecords) {
			if (this.depositRecords.size() > 0) {
				DepositRecord record = this.depositRecords.remove(0);

				outRecord[0] = record.counts;
				return record.amount;
			}
		}

		outRecord[0] = "";
		return 0;
	}


	/**
	 * Reads current and base counts from one 72-byte payload. Current bills sit at 0 to 11 and
	 * base bills at 12 to 23, each in 3 digits; current coins sit at 24 to 47 and base coins at 48
	 * to 71, each in 4 digits. Parse or index failures give 1104. This request also carries a
	 * literal check byte.
	 */
	private int readCashCountsReply(String[] outFullCurrentCounts, String[] outFullBaseCounts, boolean[] outFed)
	{
		byte[] request = new byte[] { 2, 17, 50, 48, 48, 3, 32 };
		byte[][] bufferReponse = new byte[][] { 
				new byte[0]
		};
		String groupcount = "";
		String basecount = "";
		byte[] cashCounts3 = new byte[3];
		byte[] cashCounts4 = new byte[4];
		int errorCode = 0;
		outFullCurrentCounts[0] = "";
		outFullBaseCounts[0] = "";
		outFed[0] = false;

		errorCode = sendAndReceive(request, bufferReponse);
		if (errorCode == 0)
		{
			try {
				// 1000円以上の金種は3桁
				System.arraycopy(bufferReponse[0], 0, cashCounts3, 0, 3);
				int current10000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 3, cashCounts3, 0, 3);
				int current5000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 6, cashCounts3, 0, 3);
				int current2000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 9, cashCounts3, 0, 3);
				int current1000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 12, cashCounts3, 0, 3);
				int base10000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 15, cashCounts3, 0, 3);
				int base5000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 18, cashCounts3, 0, 3);
				int base2000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				System.arraycopy(bufferReponse[0], 21, cashCounts3, 0, 3);
				int base1000 = Integer.parseInt(new String(cashCounts3, "UTF-8"));
				// 500円以下の金種は4桁
				System.arraycopy(bufferReponse[0], 24, cashCounts4, 0, 4);
				int current500 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 28, cashCounts4, 0, 4);
				int current100 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 32, cashCounts4, 0, 4);
				int current50 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 36, cashCounts4, 0, 4);
				int current10 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 40, cashCounts4, 0, 4);
				int current5 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 44, cashCounts4, 0, 4);
				int current1 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 48, cashCounts4, 0, 4);
				int base500 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 52, cashCounts4, 0, 4);
				int base100 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 56, cashCounts4, 0, 4);
				int base50 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 60, cashCounts4, 0, 4);
				int base10 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 64, cashCounts4, 0, 4);
				int base5 = Integer.parseInt(new String(cashCounts4, "UTF-8"));
				System.arraycopy(bufferReponse[0], 68, cashCounts4, 0, 4);
				int base1 = Integer.parseInt(new String(cashCounts4, "UTF-8"));

				groupcount = groupcount + "1:" + current1;
				groupcount = groupcount + ",5:" + current5;
				groupcount = groupcount + ",10:" + current10;
				groupcount = groupcount + ",50:" + current50;
				groupcount = groupcount + ",100:" + current100;
				groupcount = groupcount + ",500:" + current500;
				groupcount = groupcount + ";1000:" + current1000;
				groupcount = groupcount + ",2000:" + current2000;
				groupcount = groupcount + ",5000:" + current5000;
				groupcount = groupcount + ",10000:" + current10000;

				basecount = basecount + "1:" + base1;
				basecount = basecount + ",5:" + base5;
				basecount = basecount + ",10:" + base10;
				basecount = basecount + ",50:" + base50;
				basecount = basecount + ",100:" + base100;
				basecount = basecount + ",500:" + base500;
				basecount = basecount + ";1000:" + base1000;
				basecount = basecount + ",2000:" + base2000;
				basecount = basecount + ",5000:" + base5000;
				basecount = basecount + ",10000:" + base10000;
				outFullCurrentCounts[0] = groupcount;
				outFullBaseCounts[0] = basecount;
				// outFed is false on every path through this method.
				outFed[0] = false;
			} catch (Exception e) {
				errorCode = 1104;
			}
		}

		return errorCode;
	}


	/**
	 * Collects one reply. Each read waits up to 1500 ms, and the whole accumulated buffer is
	 * parsed again after every chunk. When a read is empty, it sends ENQ, waits 100 ms and reads
	 * for 500 ms. The loop goes on while the last read returned bytes and no reply is complete,
	 * and stops at the first nonzero parse code.
	 */
	private int receiveReply(byte[][] buffer)
	{
		int errCode = 0;
		ByteArrayBuilder readBuffer = new ByteArrayBuilder();
		byte[] reply = null;
		byte[] one = new byte[1];
		byte[] targetBuffer = null;
		int bytesRead = 0;
		boolean pollWithEnq = true;
		buffer[0] = new byte[0];
		do
		{
			try
			{
				// readBytes throws PrinterException when the port is closed or fails; any
				// exception here becomes 1102.
				targetBuffer = readBytes(1500);
				bytesRead = targetBuffer.length;
			} catch (Exception e) {
				return 1102;
			}
			if (targetBuffer.length > 0) {
				readBuffer.appendAll(targetBuffer);
				errCode = parseResponse(readBuffer.getBytes(), buffer);
			} else {
				if (!pollWithEnq) {
					break;
				}

				// ENQで応答を要求する
				try
				{
					writeBytes(new byte[] { 5 });
				} catch (Exception e) {
					return 1102;
				}
				try {
					Thread.sleep(100L);
				}
				catch (Exception e) {
				}
				try {
					targetBuffer = readBytes(500);
					bytesRead = targetBuffer.length;
				} catch (Exception e) {
					return 1102;
				}
				if (targetBuffer.length > 0) {
					// Only the first byte of the ENQ answer is tested as a control code; when it
					// is one, it is dropped and any bytes after it are parsed as block data.
					reply = new byte[] { targetBuffer[0] };
					if (parseSingleByteReply(reply, one) == 0) {
						if (targetBuffer.length > 1) {
							readBuffer.append(targetBuffer, 1, targetBuffer.length - 1);

							errCode = parseResponse(readBuffer.getBytes(), buffer);
						}
						else {
							byte response = targetBuffer[0];
							// A lone answer of 26 or 18 keeps ENQ polling on; any other control
							// byte stops it, so the next empty read ends the loop.
							if ((response != 26) && (response != 18)) {						
								pollWithEnq = false;
							}
						}
					}
					else {
						// A first byte that is not a control code means block data arrived, so
						// everything read is added and parsed.
						readBuffer.appendAll(targetBuffer);
						errCode = parseResponse(readBuffer.getBytes(), buffer);
					}
				}

			}

			// Any nonzero code, including -1 for NAK, exits at once so sendAndReceive can decide
			// whether to retry.
			if (errCode != 0) break;  
		}
		while ((bytesRead > 0) && (buffer[0].length == 0));

		// An empty reply overrides the code with 1105; a NAK still returns -1 because its byte is
		// in the reply.
		if (buffer[0].length == 0) {
			errCode = 1105;
		}

		return errCode;
	}


	/**
	 * Returns and removes the oldest queued event code, or 0 when the queue is empty; none of the
	 * codes this class queues is 0.
	 */
	final int nextStatusEvent()
	{
		synchronized (this.statusEvents) {
			if (this.statusEvents.size() <= 0) {
				return 0;
			}

			return this.statusEvents.remove(0).getStatus();
		}
	}



	/**
	 * Resets the mirrored properties, sends two EOT bytes, and reads status, trying once more
	 * after 100 ms on failure. It then sets the device clock to the host time as yyyyMMddHHmmss.
	 * It runs before connect starts any thread and without taking connection.lock.
	 */
	private boolean initDevice()
	{
		byte[] buf = new byte[1];
		boolean[] ended = new boolean[1];
		int ret = 0;
		this.connected = false;
		this.lastResponseCode = 0;

		// Reset device status
		depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
		depositAmount = 0;
		depositState = 2;
		fullStatus = 0;
		deviceStatus = 0;
		this.countStatus = 0;
		this.errorState = 0;
		this.waitingRemoval = false;
		// -1 differs from every value processStatusReply assigns, so the first 2001 or 2003 it
		// derives queues a status event.
		status = -1;

		byte[] request = new byte[] { 4, 4 };
		try {
			writeBytes(request);
		} catch (Exception e) {
			return false;
		}

		ret = processStatusReply(buf, ended);
		if (ret != 0) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			ret = processStatusReply(buf, ended);
		}

		if (ret != 0) {
			return false;
		}

		Date now = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = dateFormatter.format(now);
		ret = setClock(date);
		// A 1302 answer to the clock command is treated as success; any other nonzero code fails
		// the connect.
		if (ret == 1302) {
			ret = 0;
		}

		if (ret != 0) {
			return false;
		}

		return true;
	}


	/**
	 * Reads the counts. If the string equals the stored one, it returns 0 and changes nothing.
	 * Otherwise it updates depositAmount and depositCounts, and queues a record unless
	 * depositState is 2. For example, in state 1 a change from all zeros to one 10000 bill sets
	 * the amount to 10000 and queues that record.
	 */
	final int readDepositData()
	{
		int[] inTotal = new int[1];
		String[] inRecord = new String[] { "" };
		int result = 0;

		result = readDepositCounts(inTotal, inRecord);
		if (result != 0) {
			return result;
		}

		if (this.depositCounts.equals(inRecord[0])) {
			return 0;
		}

		this.depositAmount = inTotal[0];
		this.depositCounts = inRecord[0];

		if (this.depositState != 2) {
			synchronized (this.depositRecords) {
				this.depositRecords.add(new DepositRecord(inTotal[0], inRecord[0]));
			}
		}

		return result;
	}


	/**
	 * The error check comes first, so a device that is both in error and waiting for removal
	 * reports 1305.
	 */
	private int checkBlocked()
	{
		if (this.errorState == 31) {
			return 1305;
		}
		if (this.waitingRemoval) {
			return 1304;
		}
		return 0;
	}


	/**
	 * Writes the request, waits 100 ms and reads the reply. Any non-negative code, success or
	 * failure, is returned as it stands. A negative code, the NAK case, leads to EOT, a 100 ms
	 * pause, the same request again and another 100 ms pause, and a second negative code becomes
	 * 1302. Write failures return 1102.
	 */
	private int sendAndReceive(byte[] request, byte[][] buffer)
	{
		byte[] reset = new byte[1];
		int baseRetCode = 0;
		buffer[0] = new byte[0];
		try {
			writeBytes(request);
		} catch (Exception e) {
			return 1102;
		}
		try {
			Thread.sleep(100L);
		}
		catch (Exception e) {
		}
		baseRetCode = receiveReply(buffer);
		if (baseRetCode >= 0) {
			return baseRetCode;
		}

		// EOTを送ってから再送する
		reset[0] = 4;
		try {
			writeBytes(reset);
		} catch (Exception e) {
			return 1102;
		}
		try {
			Thread.sleep(100L);
		}
		catch (Exception e) {
		}
		try {
			writeBytes(request);
		} catch (Exception e) {
			return 1102;
		}
		try {
			Thread.sleep(100L);
		}
		catch (Exception e) {
		}
		baseRetCode = receiveReply(buffer);
		if (baseRetCode < 0) {
			baseRetCode = 1302;
		}

		return baseRetCode;
	}


	/**
	 * Queries the device over SNMP within a two-second budget. Each -1 result retries with a
	 * per-attempt timeout capped at 200, 500 and then 1000 ms, and later attempts use whatever
	 * time remains. A result of 0 returns false, 2 returns true, and anything else throws
	 * PrinterException(108). Once time runs out with the result still -1, the default branch
	 * throws as well.
	 */
	static boolean queryNetworkStatus(CashDepositDevice device) throws PrinterException
	{
		String address = device.connection.address;
		int handle = device.handle;
		SnmpClient client = new SnmpClient();
		long endTime = System.currentTimeMillis() + 2000L;
		int result = -1;
		int attempt = 0;
		while (true) {
			long remaining = endTime - System.currentTimeMillis();
			if (0L < remaining) {
				// 試行ごとに待ち時間の上限を延ばす
				switch (attempt) {
				case 0:
					if (remaining > 200L) {
						remaining = 200L;
					}
					break;
				case 1:
					if (remaining > 500L) {
						remaining = 500L;
					}
					break;
				case 2:
					if (remaining > 1000L) {
						remaining = 1000L;
					}
					break;
				default:
					break;
				}
				result = client.queryStatus(handle, address, "public", (int) remaining);
				if (result == -1) {
					attempt++;
					continue;
				}
			}
			switch (result) {
			case 0:
				return false;
			case 2:
				return true;
			default:
				throw new PrinterException(108);
			}
		}
	}


	/**
	 * Reads chunks of up to 1024 bytes and appends them. It stops at a chunk shorter than 1024 or
	 * at an empty read after data arrived; otherwise it sleeps 50 ms and polls again until the
	 * timeout. It returns an empty array when nothing came. Port timeouts are ignored, a closed
	 * port throws 108, other port errors throw 111, and a negative timeout throws 1101.
	 */
	private byte[] readBytes(int msTimeout) throws PrinterException
	{
		byte[] buffer = new byte[1024];
		byte[] mergeBuf = new byte[0];
		byte[] copyBuf = null;
		int totalLength = 0;

		if (msTimeout < 0) {
			throw new PrinterException(1101);
		}

		long endTime = System.currentTimeMillis() + msTimeout;
		do
		{
			try
			{
				int length = this.connection.read(buffer,1024);
				if (length > 0) {
					totalLength += length;
					copyBuf = new byte[totalLength];
					System.arraycopy(mergeBuf, 0, copyBuf, 0, mergeBuf.length);
					System.arraycopy(buffer, 0, copyBuf, mergeBuf.length, length);
					mergeBuf = copyBuf; 
				}
				// Example: a 1024-byte read keeps the loop going, and a following 10-byte read
				// stops it with 1034 bytes collected.
				if (((length > 0) && (length < 1024)) || ((length == 0) && (totalLength > 0))) break;

			}
			catch (PortException e)
			{
				if (e.getResultCode() == PortConstants.CLOSED) {
					throw new PrinterException(108);
				}
				if (e.getResultCode() != PortConstants.TIMEOUT) {
					throw new PrinterException(111);
				}
			}
			
			try
			{
				Thread.sleep(50L);
			} catch (Exception e) {
			}

		}
		while (System.currentTimeMillis() < endTime);

		// On tunneled links the data is wrapped in blocks of 127, 68, 84 and a two-byte big-endian
		// length. Only the payloads are kept, joined in order. Bytes outside blocks are skipped,
		// and a truncated last block ends the scan.
		if (this.connection.tunneled) {
			// 0x7F 'D' 'T' で始まるブロックからデータ部分だけを取り出す
			byte[] preBuf = new byte[0];
			totalLength = 0;
			for (int i = 0; i + 5 <= mergeBuf.length; i++) {
				if ((mergeBuf[i] != 127) || (mergeBuf[(i + 1)] != 68) || 
						(mergeBuf[(i + 2)] != 84)) {
					continue;
				}
				// Example: length bytes 0x00 then 0x1C give 28 payload bytes starting just after
				// the five-byte header.
				int length = ((mergeBuf[(i + 3)] & 0xFF) << 8) | (mergeBuf[(i + 4)] & 0xFF);
				i += 5;
				if (length > mergeBuf.length - i) {
					break;
				}
				totalLength += length;
				copyBuf = new byte[totalLength];
				System.arraycopy(preBuf, 0, copyBuf, 0, preBuf.length);
				System.arraycopy(mergeBuf, i, copyBuf, preBuf.length, length);
				// Together with the loop's i++, this lands i on the first byte after the payload.
				i += length - 1;
				preBuf = copyBuf;
			}

			return preBuf;
		}

		return mergeBuf;
	}


	/**
	 * Sets status 2002, queuing an event if it changed; the working commands then return 1102
	 * until processStatusReply derives 2001 or 2003 again.
	 */
	static void markOff(CashDepositDevice device)
	{
		device.setStatus(2002);
	}


	/**
	 * Writes data to the connection. On tunneled links the data is preceded by TUNNEL_PREFIX and a
	 * four-byte header of 0, the length cast to a byte, 68 and 48; a 7-byte request, for example,
	 * gets the header {0, 7, 68, 48}. A closed port maps to 108, a timeout to 112 and other port
	 * errors to 111; null data throws 1101.
	 */
	final void writeBytes(byte[] data) throws PrinterException
	{
		ByteArrayBuilder bytes = new ByteArrayBuilder();
		if (data == null) {
			throw new PrinterException(1101);
		}

		try {
			if (this.connection.tunneled) {
				bytes.appendAll(PortConstants.TUNNEL_PREFIX);
				byte[] header = new byte[4];
				header[1] = (byte)data.length;
				header[2] = 68;
				header[3] = 48;
				bytes.appendAll(header);
			}
			bytes.appendAll(data);
			this.connection.write(bytes.getBytes());
		} catch (PortException e) {
			if (e.getResultCode() == PortConstants.CLOSED)
				throw new PrinterException(108);
			if (e.getResultCode() == PortConstants.TIMEOUT) {
				throw new PrinterException(112);
			}
			throw new PrinterException(111);
		} 
	}


	/**
	 * Sleeps once for 200 ms if receiveActive is set, and otherwise returns at once; it does not
	 * loop until the flag clears.
	 */
	static void waitWhileReceiving(CashDepositDevice device)
	{
		try {
			if (device.receiveActive) {
				Thread.sleep(200L);
				return;
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Sends ENQ, waits 50 ms and reads a single control byte within 500 ms. On an invalid answer
	 * or NAK it pauses 100 ms, sends EOT, pauses 100 ms, sends ENQ again and reads once more, and
	 * a two-byte answer is reduced to its second byte. It returns 0 with reply[0] set, or 1302;
	 * PrinterException from writing or reading reaches the caller.
	 */
	private int requestStatus(byte[] reply) throws PrinterException
	{
		byte[] request = new byte[] { 5 };
		writeBytes(request);
		try {
			Thread.sleep(50L);
		}
		catch (Exception e) {
		}
		byte[] buffer = readBytes(500);
		byte[] respData = null;
		int retCode = parseSingleByteReply(buffer, reply);
		if ((retCode < 0) || ((retCode == 0) && (reply[0] == 21))) {
			try {
				Thread.sleep(100L);
			}
			catch (Exception e) {
			}
			request = new byte[] { 4 };
			writeBytes(request);
			try {
				Thread.sleep(100L);
			}
			catch (Exception e) {
			}
			request = new byte[] { 5 };
			writeBytes(request);
			try {
				Thread.sleep(50L);
			}
			catch (Exception e) {
			}
			buffer = readBytes(500);
			if (buffer.length == 2) {
				respData = new byte[] { buffer[1] };
			} else {
				respData = buffer;
			}
			retCode = parseSingleByteReply(respData, reply);
		}

		// reply is the caller's one-element array, so in practice only a negative code turns into
		// 1302 here.
		if ((retCode < 0) || (reply.length == 0)) {
			retCode = 1302;
		}
		return retCode;
	}


	/**
	 * XOR of every byte except the first and last, the slot it is written into. Worked example:
	 * reset's literal {2, 17, 48, 48, 48, 3, 34} ends with 34, which equals 17 ^ 48 ^ 48 ^ 48 ^ 3.
	 */
	private static byte checksum(byte[] data)
	{
		byte target = 0;
		// 先頭と末尾を除いたバイトのXOR
		for (int index = 1; index < data.length - 1; index++) {
			target ^= data[index];
		}
		return target;
	}


	/**
	 * Copies the first 14 bytes of clock between the header and ETX, so clock must hold at least
	 * 14 characters; both callers pass a 14-digit yyyyMMddHHmmss string. The result of
	 * sendAndReceive is returned unchanged.
	 */
	final int setClock(String clock)
	{
		byte[][] buffer = new byte[][] { 
				new byte[0]
		};

		byte[] clockBytes = clock.getBytes();
		byte[] request = new byte[] { 2, 17, 114, 48, 62, clockBytes[0], clockBytes[1], clockBytes[2], clockBytes[3], clockBytes[4], clockBytes[5], clockBytes[6], clockBytes[7], clockBytes[8], clockBytes[9], clockBytes[10], clockBytes[11], clockBytes[12], clockBytes[13], 3, 0
		};
		request[(request.length - 1)] = checksum(request);
		return sendAndReceive(request, buffer);
	}


	@Override
	public final void setStatusListener(StatusListener listener)
	{
		this.statusListener = listener;
	}


	@Override
	public final void setDataListener(DataListener listener)
	{
		this.dataListener = listener;
	}


	@Override
	public final int connect()
	{
		// A failed initDevice returns 1003 before any thread starts, and connected stays false.
		if (!initDevice()) {
			return 1003;
		}
		this.receiveActive = true;
		// Tunneled links get no receive thread, although receiveActive was set true above.
		if (!this.connection.tunneled) {
			this.receiveThread = new ReceiveThread(this);
			this.receiveThread.start();
		}
		this.monitorRunning = true;
		(this.monitorThread = new MonitorThread(this)).start();
		this.commandRunning = true;
		(this.commandThread = new CommandThread(this)).start();
		// connected is set last, so the working commands stay refused until every thread has been
		// started.
		this.connected = true;
		return 0;
	}


	@Override
	public final int beginCashReturn()
	{
		// Unsupported on this device, like the other operations that simply return 1101.
		return 1101;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////// public final int beginDeposit()
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int beginDeposit()
	{
		// Begin-deposit frame: byte 5 is set to 49 below, bytes 6 to 11 carry changeSetting as six
		// digits, byte 12 is ETX and byte 13 the check byte.
		byte[] request = new byte[] {
				2,  //<STX>
				17, // <DC1>
				70, // F
				48,
				55,
				48,
				48, // 設定金額 6桁
				48, // 設定金額 6桁
				48, // 設定金額 6桁
				48, // 設定金額 6桁
				48, // 設定金額 6桁
				48, // 設定金額 6桁
				3, //<ETX>
				0
		};	
		request[5] = 49;
		// changeSetting lies in 0 to 999999 (setChangeSetting refuses other values) to fill
		// exactly bytes 6 to 11.
		byte[] bAmount = String.format("%06d", changeSetting).getBytes();
		// Example: a changeSetting of 1500 formats to "001500", filling bytes 6 to 11.
		int seq = 6;
		for (byte b : bAmount) {
			request[seq++] = b;
		}
		request[13] = checksum(request);
		int result;

		// ① 状態チェック(エラー、計数動作中/待ち）
		if (!this.connected) {
			return 1003;
		}
		// Status 2002 comes from markOff. Commands return 1102 until a status read replaces it
		// with 2001 or 2003.
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}

		// ②実際の計数処理
		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };
			result = sendAndReceive(request, reply);	// Send the begin command
			if (result == 0) {
				// The counts are zeroed after the device accepts the command, so readDepositData
				// compares fresh readings against zeros and records the first nonzero counts.
				this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
				this.depositAmount = 0;

				result = processStatusReply(new byte[1], new boolean[1]);	// Send a status request
				if (result == 0) {
					// A record is queued here only if the status read moved depositState away from
					// 2.
					result = readDepositData();
				}
			}
		}
		return result;

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////// public final int beginDepositOutside()
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int beginDepositOutside()
	{
		return 1101;
	}

	@Override
	public final int changeMode(int mode)
	{
		return 1101;
	}

	@Override
	public final int childLock(int lockStatus)
	{
		return 1101;
	}

	@Override
	public final int close(int closeMechanism, int stopSeconds, byte[][] currentCounts)
	{
		return 1101;
	}

	@Override
	public final int closeDataRead(int mode, byte[][] record)
	{
		return 1101;
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////// public final int collect(int collectMode, int at)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**@comment
	  回収指示を送信する。
	  受け付けるのは collectMode=3 かつ at=7、または collectMode=4 かつ at=8 の組み合わせのみ。
	  */
	@Override
	public final int collect(int collectMode, int at)
	{
		int result = 0;

		// Check parameters
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}

		byte[] count10000 = new byte[] { 0x30,0x30,0x30 };	// 10000円
		byte[] count5000 = new byte[] { 0x30,0x30,0x30 };	// 5000円
		byte[] count2000 = new byte[] { 0x30,0x30,0x30 };	// 2000円
		byte[] count1000 = new byte[] { 0x30,0x30,0x30 };	// 1000円
		byte[] count500 = new byte[] { 0x30,0x30,0x30,0x30 };	// 500円
		byte[] count100 = new byte[] { 0x30,0x30,0x30,0x30 };	// 100円
		byte[] count50 = new byte[] { 0x30,0x30,0x30,0x30 };	// 50円
		byte[] count10 = new byte[] { 0x30,0x30,0x30,0x30 };	// 10円
		byte[] count5 = new byte[] { 0x30,0x30,0x30,0x30 };	// 5円
		byte[] count1 = new byte[] { 0x30,0x30,0x30,0x30 };	// 1円
		// Only the pairs 3 with 7 and 4 with 8 get past this test, and the switches below build
		// the request from them.
		if (!((collectMode == 3) && (at == 7) || (collectMode == 4) && (at == 8))) {
			return 1101;
		}
		byte modeByte;
		switch (collectMode) {
		case 0: {
			modeByte = 48;

			break;
		}
		case 1: {
			for (int spos = 0; spos < 3; spos++) {
				count1000[spos] = 63; //  1000円
			}

			modeByte = 48;

			break;
		}
		case 2: {
			for (int spos = 0; spos < 3; spos++) {
				count5000[spos] = 63; //  5000円
			}

			modeByte = 48;

			break;
		}
		case 3: {
			for (int spos = 0; spos < 3; spos++) {
				// Mode 3 fills every digit of the four bill fields with 63 and sets the mode byte
				// to 50.
				count1000[spos] = 63; //1000円
				count2000[spos] = 63; //2000円
				count5000[spos] = 63; //5000円
				count10000[spos] = 63; //10000円
			}

			modeByte = 50;

			break;
		}
		case 4: {
			// Mode 4 starts at digit 1, so each bill field becomes 48, 62, 62, and the mode byte
			// becomes 49.
			for (int spos = 1; spos < 3; spos++) {
				count1000[spos] = 62; //  1000円
				count2000[spos] = 62; //  2000円
				count5000[spos] = 62; //  5000円
				count10000[spos] = 62; //  10000円
			}

			modeByte = 49;

			break;
		}
		case 7: {
			for (int spos = 0; spos < 3; spos++) {
				count10000[spos] = 63; //   10000円
			}

			modeByte = 48;

			break;
		}
		case 8: {
			for (int spos = 0; spos < 3; spos++) {
				count2000[spos] = 63; //   2000円
			}

			modeByte = 48;

			break;
		}
		default:
			return 1101;
		}

		switch (at) {
		case 0: {

			break;
		}
		case 1: {
			for (int spos = 0; spos < 4; spos++) {
				count500[spos] = 63; //  500円
			}

			break;
		}
		case 2: {
			for (int spos = 0; spos < 4; spos++) {
				count100[spos] = 63; //  100円
			}

			break;
		}
		case 3: {
			for (int spos = 0; spos < 4; spos++) {
				count50[spos] = 63; //  50円
			}

			break;
		}
		case 4: {
			for (int spos = 0; spos < 4; spos++) {
				count10[spos] = 63; //  10円
			}

			break;
		}
		case 5: {
			for (int spos = 0; spos < 4; spos++) {
				count5[spos] = 63; // 5円
			}

			break;
		}
		case 6: {
			for (int spos = 0; spos < 4; spos++) {
				count1[spos] = 63; // 1円
			}

			break;
		}
		case 7: {
			// At 7 fills every coin digit with 63 and sets the mode byte to 50 again, matching
			// mode 3.
			for (int spos = 0; spos < 4; spos++) {
				count1[spos] = 63; //1円
				count5[spos] = 63; //5円
				count10[spos] = 63; //10円
				count50[spos] = 63; //50円
				count100[spos] = 63; //100円
				count500[spos] = 63; //500円
			}

			modeByte = 50;

			break;
		}
		case 8: {
			// At 8 fills all four digits of every coin field with 62 and sets the mode byte to 49,
			// matching mode 4.
			for (int spos = 0; spos < 4; spos++) {
				count1[spos] = 62; //  1円
				count5[spos] = 62; //  5円
				count10[spos] = 62; //   10円
				count50[spos] = 62; //   50円
				count100[spos] = 62; //   100円
				count500[spos] = 62; //   500円
			}

			modeByte = 49;

			break;
		}
		default:
			return 1101;
		}

		// Layout: five header bytes, the mode byte, 12 bill digits, 24 coin digits, ETX and the
		// check byte, 44 bytes in all.
		byte[] request = new byte[] { 2, 17, 112, 50, 53, modeByte, 
				count10000[0], count10000[1], count10000[2], count5000[0], count5000[1], count5000[2], count2000[0], count2000[1], count2000[2], count1000[0], count1000[1], count1000[2], count500[0], count500[1], count500[2], count500[3], count100[0], count100[1], count100[2], count100[3], count50[0], count50[1], count50[2], count50[3], count10[0], count10[1], count10[2], count10[3], count5[0], count5[1], count5[2], count5[3], count1[0], count1[1], count1[2], count1[3], 
				3, 0 };

		request[(request.length - 1)] = checksum(request);
		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };
			return sendAndReceive(request, reply);
		}
	}

	/**
	 * Parses the counts string with CashCounts. It refuses a string that fails to parse, holds no
	 * entries, has any count above 9999 or any bill count above 999. It then sends the collect
	 * frame with mode byte 48 and zero-padded fields; for example a count of 5 for the 1 coin is
	 * sent as "0005".
	 */
	@Override
	public final int collectCount(String collectAndCurrentCounts)
	{
		int result = 0;
		CashCounts counts = new CashCounts();

		// Begin function
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}
		if (!counts.parse(collectAndCurrentCounts)) {
			return 1101;
		}
		// The caps match the field widths below: four digits for coins and three for bills.
		if((counts.getEntryCount() == 0) || (counts.getMaxCount() > 9999) || (counts.getCount(1000) > 999) || (counts.getCount(2000) > 999) || (counts.getCount(5000) > 999) || (counts.getCount(10000) > 999)) {
			return 1101;
		}

		byte[] count1 = String.format("%04d", counts.getCount(1)).getBytes(); // 1円
		byte[] count5 = String.format("%04d", counts.getCount(5)).getBytes(); // 5円
		byte[] count10 = String.format("%04d", counts.getCount(10)).getBytes(); // 10円
		byte[] count50 = String.format("%04d", counts.getCount(50)).getBytes(); // 50円
		byte[] count100 = String.format("%04d", counts.getCount(100)).getBytes(); // 100円
		byte[] count500 = String.format("%04d", counts.getCount(500)).getBytes(); // 500円
		byte[] count1000 = String.format("%03d", counts.getCount(1000)).getBytes(); // 1000円
		byte[] count2000 = String.format("%03d", counts.getCount(2000)).getBytes(); // 2000円
		byte[] count5000 = String.format("%03d", counts.getCount(5000)).getBytes(); // 5000円
		byte[] count10000= String.format("%03d", counts.getCount(10000)).getBytes(); // 10000円

		// The fields run from the 10000 bill down to the 1 coin, as in collect.
		byte[] request = new byte[] { 2, 17, 112, 50, 53, 48, 
				count10000[0], count10000[1], count10000[2], count5000[0], count5000[1], count5000[2], count2000[0], count2000[1], count2000[2], count1000[0], count1000[1], count1000[2], count500[0], count500[1], count500[2], count500[3], count100[0], count100[1], count100[2], count100[3], count50[0], count50[1], count50[2], count50[3], count10[0], count10[1], count10[2], count10[3], count5[0], count5[1], count5[2], count5[3], count1[0], count1[1], count1[2], count1[3], 
				3, 0 };

		request[(request.length - 1)] = checksum(request);
		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };
			return sendAndReceive(request, reply);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////// public final int depositDataRead(String[] outBillCounts)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**@comment
	  計数を読み取り、outBillCountsに格納する。
	  */
	@Override
	public final int depositDataRead(String[] outBillCounts)
	{
		int ret = 0;
		// Cleared first, so every early return leaves an empty string.
		outBillCounts[0] = "";

		// Check parameters
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		ret = checkBlocked();
		if (ret != 0) {
			return ret;
		}


		synchronized (this.connection.lock) {
			ret = readDepositData();	// 計数データを読み取り、プロパティ更新と計数データの登録をする
			if (ret == 0)
				outBillCounts[0] = this.depositCounts;
		}

		return ret;

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//public final int disconnect()
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int disconnect()
	{
		// Stops the threads in order, clearing each flag and joining for up to one second; any
		// exception in this block is swallowed. The connection is then closed if alive and dropped
		// once it is no longer alive. The method returns 0 in every case.
		try {
			this.receiveActive = false;
			if (this.receiveThread != null) {
				this.receiveThread.join(1000L);
			}

			this.monitorRunning = false;
			this.monitorThread.join(1000L);

			this.commandRunning = false;
			this.commandThread.join(1000L);
		}
		catch (Exception e) {
		}

		if (this.connection != null) {
			try {
				if (this.connection.isAlive()) {
					this.connection.close((byte)32);
				}
			} catch (Exception e) {
			}
			if (!this.connection.isAlive()) {
				this.connection = null;
			}
		}

		this.connected = false;

		return 0;
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// public final int dispenseCash(String amounts)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int dispenseCash(String amounts)
	{
		// Same field layout as collectCount but with a five-byte header and no mode byte, 43 bytes
		// in all, and every count, coins included, is capped at 999.
		CashCounts counts = new CashCounts();
		int ret = 0;

		// Check parameters.
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		ret = checkBlocked();
		if (ret != 0) {
			return ret;
		}
		if (!counts.parse(amounts)) {
			return 1101;
		}
		if ((counts.getEntryCount() == 0) || (counts.getMaxCount() > 999)) {
			return 1101;
		}
		// Make cash counts for the 10 cash groups
		byte[] count1 = String.format("%04d", counts.getCount(1)).getBytes(); // 1円
		byte[] count5 = String.format("%04d", counts.getCount(5)).getBytes(); // 5円
		byte[] count10 = String.format("%04d", counts.getCount(10)).getBytes(); // 10円
		byte[] count50 = String.format("%04d", counts.getCount(50)).getBytes(); // 50円
		byte[] count100 = String.format("%04d", counts.getCount(100)).getBytes(); // 100円
		byte[] count500 = String.format("%04d", counts.getCount(500)).getBytes(); // 500円
		byte[] count1000 = String.format("%03d", counts.getCount(1000)).getBytes(); // 1000円
		byte[] count2000 = String.format("%03d", counts.getCount(2000)).getBytes(); // 2000円
		byte[] count5000 = String.format("%03d", counts.getCount(5000)).getBytes(); // 5000円
		byte[] count10000= String.format("%03d", counts.getCount(10000)).getBytes(); // 10000円

		byte[] request = new byte[] { 2, 17, 53, 50, 52, 
				count10000[0], count10000[1], count10000[2], count5000[0], count5000[1], count5000[2], count2000[0], count2000[1], count2000[2], count1000[0], count1000[1], count1000[2], count500[0], count500[1], count500[2], count500[3], count100[0], count100[1], count100[2], count100[3], count50[0], count50[1], count50[2], count50[3], count10[0], count10[1], count10[2], count10[3], count5[0], count5[1], count5[2], count5[3], count1[0], count1[1], count1[2], count1[3], 
				3, 0 };

		// Calculate the checksum
		request[(request.length - 1)] = checksum(request);

		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };
			// Send the cash out command
			return sendAndReceive(request, reply);
		}
	}

	//public final int dispenseCashOutside(String amounts)
	@Override
	public final int dispenseCashOutside(String amounts)
	{
		return 1101;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//public final int dispenseChange(int change_amount)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int dispenseChange(int change_amount)
	{
		// Sends the change amount as six zero-padded digits; for example 1234 becomes "001234".
		// Amounts outside 0 to 999999 return 1101 before anything is sent.
		int result = 0;
		byte[] amountDigits = null;
		byte[] request = null;

		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}
		if ((change_amount < 0) || (change_amount > 999999)) {
			return 1101;
		}
		amountDigits = String.format("%06d", change_amount).getBytes(); // おつりの額
		request = new byte[] { 2, 17, 109, 48, 54, 
				amountDigits[0], amountDigits[1], amountDigits[2], amountDigits[3], amountDigits[4], amountDigits[5], 
				3, 0 };

		request[(request.length - 1)] = checksum(request);
		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };

			// Send the change command
			return sendAndReceive(request, reply);
		}

	}

	//public final int dispenseChangeOutside(int amount)
	@Override
	public final int dispenseChangeOutside(int amount)
	{
		return 1101;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////// public final int endDeposit(int action)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int endDeposit(int action)
	{
		// Bytes 5 and 6 are filled in by the action switch before the check byte is computed.
		byte[] request = new byte[] {
				2,  //<STX>
				17, // <DC1>
				95, // _
				48, //(固定)
				50, //(固定)
				48,
				48,
				3, //<ETX>
				0
		};

		// Actions 1 and 2 send 62, 62 and action 3 sends 62, 61. Any other action returns 1101
		// before the connection checks, so a bad action reports 1101 even when disconnected.
		switch (action) {
		case 1:
		case 2:
		case 3: {
			request[5] = 62;

			if(action == 3){
				request[6] = 61;
			}else{
				request[6] = 62;
			}

			request[(request.length - 1)] = checksum(request);
			break;
		}
		default: {
			return 1101;
		}
		}

		// ① 状態チェック(エラー、計数動作中/待ち）
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		int result = checkBlocked();
		if (result != 0) {
			return result;
		}

		// ②実際の計数処理
		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };
			// A refused or failed end command returns its code; otherwise the result returned is
			// that of readDepositData.
			result = sendAndReceive(request, reply);
			if (result != 0) {
				return result;
			}
			// With the state at 2, the following readDepositData updates the counts and amount but
			// queues no DepositRecord.
			setDepositState(2);				// 一旦、計数未実行状態にして、readDepositDataで状態チェック。

			return readDepositData();
		}
	}

	/**
	 * Sends the same frame as endDeposit with 62, 60 in bytes 5 and 6. On success it sets the
	 * state to 3, so readDepositData queues a record if the counts changed. A later status block
	 * whose byte 2 is 49 then keeps the state at 3 instead of moving it to 1.
	 */
	@Override
	public final int fixDeposit()
	{
		byte[][] buffer = new byte[][] { new byte[0] };

		byte[] request = new byte[] {
				2,  //<STX>
				17, // <DC1>
				95, // _
				48, //(固定)
				50, //(固定)
				48,
				48,
				3, //<ETX>
				0
		};

		request[5] = 62;
		request[6] = 60;

		request[(request.length - 1)] = checksum(request);

		// ① 状態チェック(エラー、計数動作中/待ち）
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		int result = checkBlocked();
		if (result != 0) {
			return result;
		}

		// ②実際の計数処理
		synchronized (this.connection.lock) {
			result = sendAndReceive(request, buffer);
			if (result == 0) {
				setDepositState(3);				// 一旦、計数完了状態にして、readDepositDataで状態チェック。
				result = readDepositData();
			}
			return result;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////// public final int getChangeSetting()
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int getChangeSetting()
	{
		return this.changeSetting;
	}

	@Override
	public final int getDeviceFunction()
	{
		return this.deviceFunction;
	}

	@Override
	public final int memoryClear(int control)
	{
		return 1101;
	}

	//public final int openDrawer(int storeAndRecordDrawer)
	@Override
	public final int openDrawer(int storeAndRecordDrawer)
	{
		return 1101;
	}
	//public final int pauseDeposit()
	@Override
	public final int pauseDeposit()
	{
		return 1101;
	}

	//public final int readCashCounts(String[] outFullCurrentCounts, String[] outFullBaseCounts, boolean[] outFed)
	@Override
	public final int readCashCounts(String[] outFullCurrentCounts, String[] outFullBaseCounts, boolean[] outFed)
	{
		// The outputs are cleared before the connection checks, so early returns leave empty
		// strings and false.
		int result = 0;
		outFullCurrentCounts[0] = "";
		outFullBaseCounts[0] = "";
		outFed[0] = false;

		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}
		synchronized (this.connection.lock) {
			return readCashCountsReply(outFullCurrentCounts, outFullBaseCounts , outFed);
		}
	}


	@Override
	public final int readDepositMode(int[] mode)
	{
		// mode[0] is cleared even though the call is refused.
		mode[0] = 0;
		return 1101;
	}

	@Override
	public final int reset()
	{
		// Fixed request whose last byte is already the XOR check (see checksum). The method skips
		// checkBlocked, so it can be sent while in error or while waiting for removal.
		byte[] request = new byte[]{2, 17, 48, 48, 48, 3, 34};
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[0] };
			return sendAndReceive(request, reply);
		}
	}



	@Override
	public final int restartDeposit()
	{
		return 1101;
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//public final int salesRegister(int salesAmount)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final int salesRegister(int salesAmount)
	{
		byte[] buffer = null;
		byte[] request = null;
		int result = 0;

		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}
		if ((salesAmount < 0) || (salesAmount > 999999)) {
			return 1101;
		}
		buffer = String.format("%06d", salesAmount).getBytes(); // 売上額
		request = new byte[] { 2, 17, 115, 48, 54, 
				buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], buffer[5], 
				3, 0 };

		request[(request.length - 1)] = checksum(request);


		synchronized (this.connection.lock) {
			byte[][] reply = new byte[][] { new byte[] { } };
			return sendAndReceive(request, reply);
		}
	}



	//public final int sendCommand(byte[] commandBuffer, byte[][] responseBuffer)
	@Override
	public final int sendCommand(byte[] commandBuffer, byte[][] responseBuffer)
	{
		// The caller's bytes are sent as given, with no framing or check byte added. A single ENQ
		// goes through requestStatus and yields one control byte; anything else goes through
		// sendAndReceive. Neither path calls checkBlocked.
		responseBuffer[0] = new byte[0];
		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}

		synchronized (this.connection.lock) {
			if ((commandBuffer.length == 1) && (commandBuffer[0] == 5)) {
				try {
					byte[] buffer = new byte[1];
					int retCode = requestStatus(buffer);

					if (retCode != 0) {
						return retCode;
					}

					responseBuffer[0] = new byte[] { buffer[0] };
				} catch (Exception e) {
					return 1302;
				}
			} else {
				return sendAndReceive(commandBuffer, responseBuffer);
			}
		}

		// Reached only after the ENQ path stored its control byte.
		return 0;
	}

	@Override
	public final int setChangeSetting(int changeSetting)
	{
		// The range matches the six-digit field beginDeposit writes, and the setting can be
		// changed without a connection.
		if (changeSetting < 0 || changeSetting > 999999) {
			return 1101;
		}
		this.changeSetting = changeSetting;
		return 0;
	}


	@Override
	public final int setDepositMode(int mode)
	{
		return 1101;
	}


	@Override
	public final int setDeviceFunction(int deviceFunction)
	{
		// Stored without any range check and returned by getDeviceFunction.
		this.deviceFunction = deviceFunction;
		return 0;
	}

	@Override
	public final int sswSet(int pos1, int pos2, int pos3)
	{
		return 1101;
	}


	@Override
	public final int supply()
	{
		return 1101;
	}



	@Override
	public final int supplyCounts(int addCurrentCounts, String[] outFullCounts)
	{
		// Cleared even though the call is refused.
		outFullCounts[0] = "";
		return 1101;
	}

	@Override
	public final int timeSet(String timestamp)
	{
		byte[] newBytes = null;
		int result = 0;

		if (!this.connected) {
			return 1003;
		}
		if (this.status == 2002) {
			return 1102;
		}
		result = checkBlocked();
		if (result != 0) {
			return result;
		}
		// Accepts 10 digits, yyMMddHHmm, which gets "00" seconds appended, or 12 digits,
		// yyMMddHHmmss. Any other length returns 1101.
		switch (timestamp.length()) {
		case 10: {
			timestamp = timestamp + "00";
			break;
		}
		case 12: {
			break;
		}
		default:
			return 1101;
		}

		try {
			SimpleDateFormat parsed = new SimpleDateFormat("yyMMddHHmmss");
			// Strict parsing makes out-of-range fields, such as month 13, throw, and that becomes
			// 1101. The two-digit year is resolved by SimpleDateFormat's default century window
			// before it is rewritten with four digits.
			parsed.setLenient(false);
			Date now = parsed.parse(timestamp);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			// The 14-character yyyyMMddHHmmss result meets setClock's need for 14 bytes.
			newBytes = formatter.format(now).getBytes();
		}
		catch (Exception e) {
			return 1101;
		}

		synchronized (this.connection.lock) {
			return setClock(new String(newBytes));
		}
	}


}
