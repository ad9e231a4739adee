/*
 * Wraps one printer driver connection behind integer result codes. connectLib opens a LAN,
 * Bluetooth or USB link through PrinterConnector, picks ProtocolPrinter or CsjPosPrinter from the
 * connection type the connector reports, initializes it and stores it in the printer field. Most
 * later print, feed, page-mode and query calls forward to that driver only while the field is
 * non-null. Driver PrinterExceptions become library codes through translateError, and public
 * alignment, bitmap and barcode arguments are remapped to driver constants before forwarding. The
 * ExLib methods open a short-lived connection of their own, act once and disconnect; they refuse
 * with 1001 while a connection is held, except the port type 6 status read. Encoding, context and
 * print-completed timeout are kept on the instance so that each new driver receives them.
 */
package com.norvazo.csjposlib.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.norvazo.csjposlib.common.exception.PrinterException;
import com.norvazo.csjposlib.device.search.PrinterDeviceInfo;
import com.norvazo.csjposlib.device.search.PrinterSearcher;
import com.norvazo.csjposlib.text.TextStyle;
import com.norvazo.sdk.CitizenPrinterInfo;

import java.nio.charset.Charset;
import java.util.SortedMap;

public class PrinterLib {
	/**
	 * Fixed library version number returned by getVersionCode; versionName is returned as is by
	 * getVersionName.
	 */
	private static int versionCode = 209;
	private static String versionName = "";
	/**
	 * Snapshot of the runtime's available charsets, taken once at class load, against which
	 * setEncoding checks names and aliases.
	 */
	private static SortedMap<String, Charset> charsetMap = Charset.availableCharsets();
	/**
	 * Port used by the connectLib, openDrawerExLib and printerCheckExLib overloads that take no
	 * port argument.
	 */
	private static int defaultPort = 9100;
	/**
	 * Floor for caller-supplied connection timeouts: a request of 500 is raised to 1000 before a
	 * LAN or Bluetooth connect.
	 */
	private static int minTimeout = 1000;
	/**
	 * The live driver. Null means not connected, and nearly every public method tests it first, so
	 * it doubles as the connection state flag.
	 */
	private PrinterDriver printer;
	/**
	 * Per-transport defaults chosen by the overloads without a timeout argument; timeoutUsb is
	 * also what USB connects use even when a timeout argument is given.
	 */
	private int timeoutLan = 4000;
	private int timeoutBluetooth = 8000;
	private int timeoutUsb = 8000;
	private Context context = null;
	/**
	 * Message of the most recent connection failure, set by the connect and ExLib methods and
	 * cleared on read by getLastError.
	 */
	private String lastError = "";
	/**
	 * Model name reported by the connector at connect time; it is cleared only when a disconnect
	 * succeeds.
	 */
	private String modelName = "";
	/**
	 * Encoding handed to each new driver; setEncoding updates both this field and any live driver.
	 */
	private String encoding = "";
	/**
	 * Busy timeout applied to each driver right after initialization, so a value set before
	 * connecting still takes effect.
	 */
	private int printCompletedTimeout = 0;

	/**
	 * Maps public alignment values 0, 1 and 2 to driver constants -1, -2 and -3. Any other
	 * negative value becomes the 1101 error marker, while a positive value such as 5 passes
	 * through unchanged for the driver to judge.
	 */
	private static int mapOption(int option){
		switch(option)
		{
		case 0:
			option = -1;
			break;
		case 1:
			option = -2;
			break;
		case 2:
			option = -3;
			break;
		default:
			if(option < 0){
				option = 1101;
			}
			break;
		}
		
		return(option);
	}
	
	/**
	 * Among negative widths only -11 is accepted; any other negative becomes 1101, and zero or
	 * positive widths pass through, so 384 stays 384.
	 */
	private static int mapBitmapMode(int mode){
		switch(mode)
		{
		case -11:
			mode = -11;
			break;
		default:
			if(mode < 0){
				mode = 1101;
			}
			break;
		}
		
		return(mode);
	}
	
	/**
	 * Same mapping as mapOption, applied to bitmap alignment: 2 becomes -3 and -7 becomes 1101.
	 */
	private static int mapBitmapOption(int option){
		switch(option)
		{
		case 0:
			option = -1;
			break;
		case 1:
			option = -2;
			break;
		case 2:
			option = -3;
			break;
		default:
			if(option < 0){
				option = 1101;
			}
			break;
		}
		
		return(option);
	}
	
	// Converts the driver's error and sub error codes into a library result code.
	private static int translateError(int error, int subError)
	{
		// Any error not listed here, and error 114 with an unlisted sub error, keeps this 1101
		// preset. For example, 114 with 206 gives 1204, while 114 with 205 stays 1101.
		int errorCode = 1101;
		
		switch(error){
		case 108:
			errorCode = 1102;
			break;
			
		case 109:
			errorCode = 1103;
			break;
			
		case 111:
			errorCode = 1104;
			break;
			
		case 112:
			errorCode = 1105;
			break;
			
		case 114:
			switch(subError){
			case 201:
				errorCode = 1201;
				break;
				
			case 203:
				errorCode = 1202;
				break;
				
			case 206:
				errorCode = 1204;
				break;
				
			case 207:
				errorCode = 1203;
				break;
			}
			break;
		}
		
		return(errorCode);
	}
	
	/**
	 * Result pattern shared by most wrappers: 0 on success, 1002 with no connection, a translated
	 * code for a PrinterException, and 1104 left over from the preset for any other exception,
	 * since that catch is empty.
	 */
	public int clearOutput()
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.clearOutput();
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Same result pattern as clearOutput.
	 */
	public int clearPrintArea()
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				printer.clearPrintArea();
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}
		
		return(errorCode);
	}

	/**
	 * Connects to the given USB device only. Any portType other than 3 returns 1101, and no driver
	 * is created.
	 */
	public int connectLib(int portType, UsbDevice device)
	{
		int errorCode;
		int result;
		
		lastError = "";
		
		try
		{
			// A second connect is refused with 1001 until disconnectLib succeeds and clears the
			// field.
			if(printer != null)
			{
				return 1001;
			}
			
			PrinterConnector pc = new PrinterConnector((byte)1);
			// This is what is returned if driver initialization fails below, so an initialization
			// error reports 1003 rather than the driver's own code.
			errorCode = 1003;
			
			switch(portType)
			{
			case 3:
				try {
					result = pc.connectUsb(context, device, timeoutUsb);
				} catch (PrinterException e) {
					// Sub error 60001 maps to 1004 and 60003 to 1005; every other connector
					// failure reports 1003, and its message is kept for getLastError.
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else if (e.getSubErrorCode() == 60003){
						result = 1005;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			default:
				result = 1101;
				break;
			}
			
			if(result == 0)
			{
				modelName = pc.modelName;
				// The connector's reported connection type decides the driver class: 0x02 selects
				// ProtocolPrinter, and anything else selects CsjPosPrinter.
				if(pc.connectionType == 0x02)
				{
					printer = new ProtocolPrinter(encoding, pc);
				}
				else
				{
					printer = new CsjPosPrinter(encoding, pc);
				}
				// These three steps run in this order before the driver is used. If any of them
				// throws, the half-open link is closed and the 1003 preset is returned.
				try {
					printer.initPrinter();
					printer.completeInit();
					printer.setBusyTimeout(printCompletedTimeout);
				} catch (PrinterException e) {
					disconnectLib();
					return errorCode;
				}
			}
			// On success result is 0; on a connector failure it carries the mapped 1004, 1005 or
			// 1003 code.
			errorCode = result;
		}catch(Exception e){
			Log.e("",e.toString());
			lastError = e.toString();
			disconnectLib();
			errorCode = 1104;
		}
		
		return(errorCode);
	}

	/**
	 * Uses port 9100 and the transport's stored default timeout.
	 */
	public int connectLib(int portType, String logicalName)
	{
		return(connectLib(portType, logicalName, defaultPort));
	}


	/**
	 * Picks the stored timeout for the transport: 0 is LAN, 1 and 2 are Bluetooth, and 3 is USB.
	 * Unknown types get 8000, and the next overload then rejects them with 1101.
	 */
	public int connectLib(int portType, String logicalName, int port)
	{
		int connectionTimeout;
		
		switch(portType)
		{
		case 0:
			connectionTimeout = timeoutLan;
			break;
		case 1:
		case 2:
			connectionTimeout = timeoutBluetooth;
			break;
		case 3:
			connectionTimeout = timeoutUsb;
			break;
		default:
			connectionTimeout = 8000;
			break;
		}
		
		return connectLib(portType, logicalName, port, connectionTimeout);
	}
	
	
	/**
	 * Full connect. The only adjustment it makes is the timeout floor, then it dispatches by
	 * portType. logicalName is passed to the LAN and Bluetooth connectors and is not used for USB.
	 */
	public int connectLib(int portType, String logicalName, int port, int connectionTimeout)
	{
		int errorCode;
		int result;
		
		lastError = "";
		
		try
		{
			if(printer != null)
			{
				return 1001;
			}
			
			PrinterConnector pc = new PrinterConnector((byte)1);
			
			// Timeouts below the floor are raised, so 200 becomes 1000; larger values are kept as
			// given.
			if(connectionTimeout < minTimeout){
				connectionTimeout = minTimeout;
			}
			errorCode = 1003;
			
			switch(portType)
			{
			case 0:
				try {
					result = pc.connectLan(logicalName, port, connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else if (e.getSubErrorCode() == 60003){
						result = 1005;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			case 1:
				try {
					// The two Bluetooth port types differ only in the boolean passed to
					// connectBluetooth.
					result = pc.connectBluetooth(logicalName,false,connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else if (e.getSubErrorCode() == 60003){
						result = 1005;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			case 2:
				try {
					result = pc.connectBluetooth(logicalName,true,connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else if (e.getSubErrorCode() == 60003){
						result = 1005;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
			case 3:
				try {
					// USB here passes a null device and uses timeoutUsb rather than the
					// connectionTimeout argument.
					result = pc.connectUsb(context, null, timeoutUsb);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else if (e.getSubErrorCode() == 60003){
						result = 1005;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			// Unsupported port types skip connecting and return 1101.
			default:
				result = 1101;
				break;
			}
			
			if(result == 0)
			{
				modelName = pc.modelName;
				if(pc.connectionType == 0x02)
				{
					printer = new ProtocolPrinter(encoding, pc);
				}
				else
				{
					printer = new CsjPosPrinter(encoding, pc);
				}
				try {
					printer.initPrinter();
					printer.completeInit();
					printer.setBusyTimeout(printCompletedTimeout);
				} catch (PrinterException e) {
					disconnectLib();
					return errorCode;
				}
			}
			errorCode = result;
		}catch(Exception e){
			Log.e("",e.toString());
			lastError = e.toString();
			disconnectLib();
			errorCode = 1104;
		}
		
		return(errorCode);
	}
	
	/**
	 * Accepts -4 to -1 and 0 to 100. Anything else, such as 101 or -5, returns 1101 before the
	 * connection is even checked.
	 */
	public int cutPaper(int cutMode)
	{
		int errorCode = 1104;

    	switch(cutMode)
    	{
		case -4:
		case -3:
		case -2:
		case -1:
			break;
		default:
	    	if((cutMode < 0) || (100 < cutMode)){
	    		return 1101;
	    	}
			break;
		}
		
		try{
			// The four negative modes are sent as text through printString, while 0 to 100 go to
			// the driver's cut with the value unchanged.
			if(printer != null){
				if(cutMode == -1){
					printer.printString("");
				}else if(cutMode == -2){
					printer.printString("");
				}else if(cutMode == -3){
					printer.printString("");
				}else if(cutMode == -4){
					printer.printString("");
				}else{
					printer.cut(cutMode);
				}
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}
		
		return(errorCode);
	}

	/**
	 * Returns 1002 when nothing is connected. The field and model name are cleared only when the
	 * driver's disconnect returns 0; a nonzero result keeps the driver, so later connects still
	 * get 1001. If disconnect throws, the exception is logged, 1002 is returned and the driver is
	 * kept.
	 */
	public int disconnectLib()
	{
		int errorCode = 1002;
		
		try
		{
			if(printer != null)
			{
				errorCode = printer.disconnect();
			}
			
			if(errorCode == 0)
			{
				printer = null;
				modelName = "";
			}
		}catch(Exception e){
			Log.e("",e.toString());
		}
		
		return(errorCode);
	}

	/**
	 * Read-once accessor: the message is returned and the field reset, so a second call returns
	 * the cleared value.
	 */
	public String getLastError()
	{
		String lastErrorString = lastError;
		
		lastError = "";
		
		return lastErrorString;
	}
	
	/**
	 * Falls back to 1 when not connected or when the driver throws. The getters below follow the
	 * same pattern, each with its own fallback.
	 */
	public int getMapMode()
	{
		int mapMode = 1;
		
		try
		{
			if(printer != null)
			{
				mapMode = printer.getMapMode();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}
		
		return(mapMode);
	}
	
	/**
	 * The stored model name is reported only while a driver is held.
	 */
	public String getModelName()
	{
		String modelNameString = "";
		
		if(printer != null)
		{
			modelNameString = modelName;
		}
		
		return(modelNameString);
	}

	/**
	 * Page-mode getters return an empty string or 0 both when not connected and when the driver
	 * throws any exception.
	 */
	public String getPageModeArea(){
		String str = "";
		try
		{
			if(printer != null)
			{
				str = printer.getPageModeArea();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(str);
	}

	/**
	 * Fallback 0, the same as for the other page-mode integer getters.
	 */
	public int getPageModeDescriptor(){
		int value = 0;
		try
		{
			if(printer != null)
			{
				value = printer.getPageModeDescriptor();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(value);
	}

	public int getPageModeHorizontalPosition(){
		int value = 0;
		try
		{
			if(printer != null)
			{
				value = printer.getPageModeHorizontalPosition();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(value);
	}

	public String getPageModePrintArea(){
		String str = "";
		try
		{
			if(printer != null)
			{
				str = printer.getPageModePrintArea();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(str);
	}

	public int getPageModePrintDirection(){
		int value = 0;
		try
		{
			if(printer != null)
			{
				value = printer.getPageModePrintDirection();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(value);
	}

	public int getPageModeStation(){
		int value = 0;
		try
		{
			if(printer != null)
			{
				value = printer.getPageModeStation();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(value);
	}

	public int getPageModeVerticalPosition(){
		int value = 0;
		try
		{
			if(printer != null)
			{
				value = printer.getPageModeVerticalPosition();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){	
		}

		return(value);
	}

	/**
	 * Returns 0 without a connection. printTextLocalFont reads this same driver value as its
	 * minimum rendered line height.
	 */
	public int getRecLineSpacing()
	{
		int spacing = 0;
		
		try
		{
			if(printer != null)
			{
				spacing = printer.getRecLineSpacing();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){
		}
		
		return(spacing);
	}

	/**
	 * Falls back to 1 when not connected or on any failure.
	 */
	public int getRecLineWidth()
	{
		int width = 1;
		
		try
		{
			if(printer != null)
			{
				width = printer.getRecLineWidth();
			}
		}catch(PrinterException e){
			;
		}catch(Exception e){
		}
		
		return(width);
	}

	public int getVersionCode()
	{
		return(versionCode);
	}
	
	public String getVersionName()
	{
		return(versionName);
	}
	
	/**
	 * Same result pattern as clearOutput; markType is passed through without checks.
	 */
	public int markFeed(int markType)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.markFeed(markType);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Unlike the void driver calls, the driver's own return value becomes the result on success.
	 */
	public int openDrawer(int drawerNo, int openTime)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				errorCode = printer.openDrawer(drawerNo, openTime);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Opens a temporary USB link, sends one write, waits and disconnects. It is refused with 1001
	 * while a regular connection is held.
	 */
	public int openDrawerExLib(int connectType, int openTime, int portType, UsbDevice device)
	{
		int errorCode = 1104;
		int result = 1101;
		
		lastError = "";
		
		try
		{
			if(printer != null)
			{
				return 1001;
			}
			
			// connectType must be 1 or 2, and openTime must be 1 to 8. Both are checked before any
			// connection is attempted.
			if((connectType != 1) && (connectType != 2))
			{
				return 1101;
			}
			
			if((openTime <= 0) || (8 < openTime))
			{
				return 1101;
			}
			
			PrinterConnector pc = new PrinterConnector((byte)0x40);
			
			switch(portType)
			{
			case 3:
				try {
					result = pc.connectUsb(context, device, timeoutUsb);
				} catch (PrinterException e) {
					// Unlike connectLib, sub error 60003 is not separated out here and reports
					// 1003.
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			// Port types other than 3 leave result at 1101, which becomes the return value.
			default:
				break;
			}
			
			if(result == 0)
			{
				// The driver is created without initPrinter or completeInit, used for a single
				// write and closed right after.
				printer = new CsjPosPrinter(encoding, pc);
				try{
					byte[] empty = new byte[0];
					
					result = printer.writeData(empty);
					// Two sleeps of openTime*100 each keep the link open for openTime*200
					// milliseconds in total before disconnecting; for example, 8 gives 1600
					// milliseconds.
					Thread.sleep(openTime*100);
					Thread.sleep(openTime*100);
				}catch(PrinterException e){
					result = translateError(e.getErrorCode(), e.getSubErrorCode());
				}catch(Exception e){
					result = 1104;
				}
				
				// Disconnect runs whether or not the write succeeded, and its return value is
				// ignored.
				disconnectLib();
			}
			// result now holds the write result, a translated error, 1104, or the connect failure
			// code.
			errorCode = result;
		}catch(Exception e){
			Log.e("",e.toString());
			lastError = e.toString();
			disconnectLib();
		}
		
		return(errorCode);
	}
	
	public int openDrawerExLib(int connectType, int openTime, int portType, String logicalName)
	{
		return(openDrawerExLib(connectType, openTime, portType, logicalName, defaultPort));
	}
	
	/**
	 * Chooses the timeout by port type exactly as connectLib does.
	 */
	public int openDrawerExLib(int connectType, int openTime, int portType, String logicalName, int port)
	{
		int connectionTimeout;
		
		switch(portType)
		{
		case 0:
			connectionTimeout = timeoutLan;
			break;
		case 1:
		case 2:
			connectionTimeout = timeoutBluetooth;
			break;
		case 3:
			connectionTimeout = timeoutUsb;
			break;
		default:
			connectionTimeout = 8000;
			break;
		}
		
		return(openDrawerExLib(connectType, openTime, portType, logicalName, port, connectionTimeout));
	}
	
	
	/**
	 * Same flow as the USB overload, with LAN and Bluetooth added and the timeout floor applied.
	 */
	public int openDrawerExLib(int connectType, int openTime, int portType, String logicalName, int port, int connectionTimeout)
	{
		int errorCode = 1104;
		int result = 1101;
		
		lastError = "";
		
		try
		{
			if(printer != null)
			{
				return 1001;
			}
			
			if((connectType != 1) && (connectType != 2))
			{
				return 1101;
			}
			
			if((openTime <= 0) || (8 < openTime))
			{
				return 1101;
			}
			
			PrinterConnector pc = new PrinterConnector((byte)0x40);
			
			if(connectionTimeout < minTimeout){
				connectionTimeout = minTimeout;
			}
			
			switch(portType)
			{
			case 0:
				try {
					result = pc.connectLan(logicalName, port, connectionTimeout);
				} catch (PrinterException e) {
					// As in the USB overload, only 60001 is separated out, as 1004; every other
					// connect failure gives 1003.
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			case 1:
				try {
					result = pc.connectBluetooth(logicalName,false,connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			case 2:
				try {
					result = pc.connectBluetooth(logicalName,true,connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
			case 3:
				try {
					result = pc.connectUsb(context, null, timeoutUsb);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						result = 1004;
					}else{
						result = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
			// Unknown port types leave the 1101 preset as the result.
			default:
				break;
			}
			
			if(result == 0)
			{
				// The driver is held only for the single write and the wait that follows.
				printer = new CsjPosPrinter(encoding, pc);
				try{
					byte[] empty = new byte[0];
					
					result = printer.writeData(empty);
					Thread.sleep(openTime*100);
					Thread.sleep(openTime*100);
				}catch(PrinterException e){
					result = translateError(e.getErrorCode(), e.getSubErrorCode());
				}catch(Exception e){
					result = 1104;
				}
				
				disconnectLib();
			}
			errorCode = result;
		}catch(Exception e){
			Log.e("",e.toString());
			lastError = e.toString();
			disconnectLib();
		}
		
		return(errorCode);
	}

	/**
	 * Same result pattern as clearOutput; pageModeControl is passed through unchanged.
	 */
	public int pageModePrint(int pageModeControl){
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.pageModePrint(pageModeControl);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Validates and remaps barcode type, alignment and HRI position in that order, returning 1101
	 * at the first bad one before anything is sent.
	 */
	public int printBarCode(String barCodeData, int barCodeType, int barWidth, int barHeight, int alignment, int hriPosition)
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				// This starting value 104 is kept unchanged for types 104 and 106.
				int code = 104;

				// Public types shift to driver codes: 103 and 105 both give 103, 107 to 111 each
				// move down by one (109 becomes 108), and 112 becomes 123. The types 101, 102,
				// 131, 132, 135 and 136 keep their values.
				switch(barCodeType)
				{
					case 101:
						code = 101;
						break;
					case 102:
						code = 102;
						break;
					case 103:
					case 105:
						code = 103;
						break;
					case 104:
					case 106:
						break;
					case 107:
						code = 106;
						break;
					case 108:
						code = 107;
						break;
					case 109:
						code = 108;
						break;
					case 110:
						code = 109;
						break;
					case 111:
						code = 110;
						break;
					case 112:
						code = 123;
						break;
					case 131:
						code = 131;
						break;
					case 132:
						code = 132;
						break;
					case 135:
						code = 135;
						break;
					case 136:
						code = 136;
						break;
					default:
						code = 1101;
						break;
				}
				
				if(code == 1101)
				{
					return code;
				}
				
				int alignmentOption = mapOption(alignment);
				
				if(alignmentOption == 1101)
				{
					return alignmentOption;
				}
				
				int textPosition;
				
				// HRI positions 0, 1 and 2 become -11, -12 and -13.
				switch(hriPosition)
				{
				case 0:
					textPosition = -11;
					break;
				case 1:
					textPosition = -12;
					break;
				case 2:
					textPosition = -13;
					break;
				default:
					textPosition = 1101;
					break;
				}
				
				if(textPosition == 1101)
				{
					return textPosition;
				}
				
				// barWidth and barHeight are forwarded without checks.
				printer.printBarCode(barCodeData, code, barWidth, barHeight, alignmentOption, textPosition);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}
		
		return(errorCode);
	}

	/**
	 * Alignment-only overload: width -11 and option 0.
	 */
	public int printBitmapLib(Bitmap bitmapData, int alignment)
	{
		return(printBitmapLib(bitmapData, -11, alignment, 0));
	}
	
	/**
	 * Uses option 0, which means halftone on and palette 1.
	 */
	public int printBitmapLib(Bitmap bitmapData, int width, int alignment)
	{
		return(printBitmapLib(bitmapData, width, alignment, 0));
	}
	
	/**
	 * Core Bitmap variant. The width is checked by mapBitmapMode but forwarded as given, the
	 * alignment is remapped, and option is decoded into a halftone flag and a palette.
	 */
	public int printBitmapLib(Bitmap bitmapData, int width, int alignment, int option)
	{
		int errorCode;

		try{
			if(printer != null){
				int bitmapMode = mapBitmapMode(width);
				
				if(bitmapMode == 1101)
				{
					return bitmapMode;
				}
				
				int bitmapOption = mapBitmapOption(alignment);
				
				if(bitmapOption == 1101)
				{
					return bitmapOption;
				}
				
				errorCode = 0;
				
				boolean halftoneEnable;
				int paletteMode;
				
				// Halftone is on unless bits 4 to 7 equal exactly 0x20: 0x20 or 0x21 turn it off,
				// while 0x30 leaves it on.
				halftoneEnable = ((option & 0xf0) != 0x20);
				
				// The first matching bit wins: 0x01 gives 1, then 0x02 gives 2, 0x08 gives 8 and
				// 0x100 gives 16, with 1 when none is set. So 0x103 yields 1 and 0x102 yields 2.
				if((option & 0x01) == 0x01){
					paletteMode = 1;
				}else if((option & 0x02) == 0x02){
					paletteMode = 2;
				}else if((option & 0x08) == 0x08){
					paletteMode = 8;
				}else if((option & 0x100) == 0x100){
					paletteMode = 16;
				}else{
					paletteMode = 1;
				}
				printer.printBitmap(bitmapData, width, bitmapOption, paletteMode, halftoneEnable);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
			// Unlike most wrappers, unexpected exceptions here set 1104 explicitly.
			errorCode = 1104;
		}

		return(errorCode);
	}

	public int printBitmapLib(String fileName, int alignment)
	{
		return(printBitmapLib(fileName, -11, alignment, 0));
	}

	public int printBitmapLib(String fileName, int width, int alignment)
	{
		return(printBitmapLib(fileName, width, alignment, 0));
	}

	/**
	 * File-name variant with the same width check, alignment mapping and option decoding as the
	 * Bitmap variant.
	 */
	public int printBitmapLib(String fileName, int width, int alignment, int option)
	{
		int errorCode;

		try{
			if(printer != null){
				int bitmapMode = mapBitmapMode(width);
				
				if(bitmapMode == 1101)
				{
					return bitmapMode;
				}
				
				int bitmapOption = mapBitmapOption(alignment);
				
				if(bitmapOption == 1101)
				{
					return bitmapOption;
				}
				
				errorCode = 0;
				
				boolean halftoneEnable;
				int paletteMode;
				
				// Same halftone rule: off only when bits 4 to 7 are exactly 0x20.
				halftoneEnable = ((option & 0xf0) != 0x20);
				
				if((option & 0x01) == 0x01){
					paletteMode = 1;
				}else if((option & 0x02) == 0x02){
					paletteMode = 2;
				}else if((option & 0x08) == 0x08){
					paletteMode = 8;
				}else if((option & 0x100) == 0x100){
					paletteMode = 16;
				}else{
					paletteMode = 1;
				}
				printer.printBitmap(fileName, width, bitmapOption, paletteMode, halftoneEnable);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
			errorCode = 1104;
		}

		return(errorCode);
	}

	public int printBitmapLib(byte[] bitmapData, int alignment)
	{
		return(printBitmapLib(bitmapData, -11, alignment, 0));
	}

	public int printBitmapLib(byte[] bitmapData, int width, int alignment)
	{
		return(printBitmapLib(bitmapData, width, alignment, 0));
	}

	/**
	 * Byte-array variant with the same checks and option decoding as the Bitmap variant.
	 */
	public int printBitmapLib(byte[] bitmapData, int width, int alignment, int option)
	{
		int errorCode;

		try{
			if(printer != null){
				int bitmapMode = mapBitmapMode(width);
				
				if(bitmapMode == 1101)
				{
					return bitmapMode;
				}
				
				int bitmapOption = mapBitmapOption(alignment);
				
				if(bitmapOption == 1101)
				{
					return bitmapOption;
				}
				
				errorCode = 0;
				
				boolean halftoneEnable;
				int paletteMode;
				
				halftoneEnable = ((option & 0xf0) != 0x20);
				
				// Same palette precedence: 0x01, then 0x02, 0x08 and 0x100.
				if((option & 0x01) == 0x01){
					paletteMode = 1;
				}else if((option & 0x02) == 0x02){
					paletteMode = 2;
				}else if((option & 0x08) == 0x08){
					paletteMode = 8;
				}else if((option & 0x100) == 0x100){
					paletteMode = 16;
				}else{
					paletteMode = 1;
				}
				printer.printBitmap(bitmapData, width, bitmapOption, paletteMode, halftoneEnable);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
			errorCode = 1104;
		}

		return(errorCode);
	}

	/**
	 * Raw bytes go to the driver's printData, and its return value is the result.
	 */
	public int printData(byte[] data)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				errorCode = printer.printData(data);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Alignment is checked before type. Only the stacked types 133, 134 and 137 are accepted, and
	 * their codes are unchanged.
	 */
	public int printGS1DataBarStacked(String barString, int barCodeType, int barWidth, int barHeight, int alignment)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				int alignmentOption = mapOption(alignment);
				
				if(alignmentOption == 1101)
				{
					return alignmentOption;
				}
				
				int code;
				
    			switch(barCodeType)
    			{
    				case 133:
    					code = 133;
    					break;
    				case 134:
    					code = 134;
    					break;
    				case 137:
    					code = 137;
    					break;
					default:
						code = 1101;
						break;        				
    			}
    			
    			if(code == 1101){
    				return 1101;
    			}
    			
				printer.printGS1DataBarStacked(barString, code, barWidth, barHeight, alignmentOption);
            	errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);				
	}
	
	/**
	 * The NV image number is forwarded, and the driver's return value is the result.
	 */
	public int printNVBitmap(int nvImageNumber)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				errorCode = printer.printNVBitmap(nvImageNumber);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Text goes straight to the driver's printString with no alignment or style mapping.
	 */
	public int printNormal(String printString)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.printString(printString);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Only alignment is remapped; every PDF417 parameter passes through unchanged.
	 */
	public int printPDF417(String pdf417String, int pdf417Option, int columns, int width, int height, int capacity, int alignment)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				int option = mapOption(alignment);
				
				if(option == 1101)
				{
					return option;
				}
				
				printer.printPDF417(pdf417String, pdf417Option, columns, width, height, capacity, option);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * All arguments are passed unchanged, including alignment, which does not go through mapOption
	 * here.
	 */
	public int printPaddingText(String printString, int attribute, int size, int width, int alignment)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				errorCode = printer.printPaddingText(printString, attribute, size, width, alignment);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Only alignment is remapped; model and cellSize go to the driver as given.
	 */
	public int printQRCode(String qrCodeString, int model, int cellSize, int alignment)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				int option = mapOption(alignment);
				
				if(option == 1101)
				{
					return option;
				}
				
				printer.printQRCode(qrCodeString, model, cellSize, option);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Alignment, attribute and size reach the driver unmapped, and the driver's return value is
	 * the result.
	 */
	public int printText(String printString, int alignment, int attribute, int size)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				errorCode = printer.printText(printString, alignment, attribute, size);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Draws the text with Android's TextPaint and StaticLayout into an RGB_565 bitmap, then prints
	 * that bitmap with width -11, palette 1 and halftone on, so any Typeface available on the
	 * device can be used.
	 */
	public int printTextLocalFont(String printString, int alignment, Typeface fontTypeface, int fontSize, int fontStyle, int horizontalSize, int verticalSize)
	{
		int errorCode;

		try{
			if(printer != null){
				// Validation order: text, alignment 0 to 2, non-negative font size, style bits,
				// then both scale percentages within 1 to 1000. Any failure returns 1101 before
				// drawing.
				if((printString == null) || (printString.length() <= 0))
				{
					return 1101;
				}
				
				if((alignment != 0) && (1 != alignment) && (2 != alignment))
				{
					return 1101;
				}
				
				if(fontSize < 0)
				{
					return 1101;
				}
				
				// A nonzero style passes if at least one of 0x08, 0x10, 0x80, 0x100 or 0x200 is
				// set, so 0x01 is rejected while 0x09 is accepted.
				if((fontStyle != 0) &&
					(0x08 != (fontStyle & 0x08)) &&
					(0x10 != (fontStyle & 0x10)) &&
					(0x80 != (fontStyle & 0x80)) &&
					(0x100 != (fontStyle & 0x100)) &&
					(0x200 != (fontStyle & 0x200))
					)
				{
					return 1101;
				}
				
				if((horizontalSize <= 0) || (1000 < horizontalSize))
				{
					return 1101;
				}
				
				if((verticalSize <= 0) || (1000 < verticalSize))
				{
					return 1101;
				}
				
				TextStyle textStyle = new TextStyle();
				
				textStyle.alignment = alignment;
				textStyle.fontSize = fontSize;
				textStyle.typeface = fontTypeface;
				textStyle.fontStyle = fontStyle;
				textStyle.horizontalSize = horizontalSize;
				textStyle.verticalSize = verticalSize;
				// Line spacing read from the driver becomes the minimum height of each rendered
				// line.
				textStyle.lineSpacing = printer.getRecLineSpacing();
				
				// Style bits: 0x08 bold, 0x10 reverse, 0x80 underline, 0x100 italic and 0x200
				// strike-through.
				boolean bold = ((textStyle.fontStyle & 0x08) != 0);
				boolean reverse = ((textStyle.fontStyle & 0x10) != 0);
				boolean underline = ((textStyle.fontStyle & 0x80) != 0);
				boolean italic = ((textStyle.fontStyle & 0x100) != 0);
				boolean strikeThru = ((textStyle.fontStyle & 0x200) != 0);
				
				// Example size: with dpi 144, fontSize 10 and verticalSize 150, the text size is
				// 10 * 144 / 72 * 1.5 = 30.
				if((printString != null) && (printString.length() != 0))
				{
					// font size in points converted to dots, scaled by the vertical size percentage
					float textSize = textStyle.fontSize * textStyle.dpi / 72.0F * (textStyle.verticalSize / 100.0F);
					// The width ratio stretches glyphs horizontally, and height is already scaled
					// through textSize; horizontalSize 200 with verticalSize 100 gives 2.0.
					float scaleX = (float)textStyle.horizontalSize / textStyle.verticalSize;
					int textColor = 0xFF000000;
					int backColor;
					
					// Reverse mode draws white text on a black box behind each line.
					if(reverse)
					{
						backColor = 0xFF000000;
						textColor = 0xFFFFFFFF;
					}
					else
					{
						backColor = 0xFFFFFFFF;
					}
					
					TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
					textPaint.setStyle(Paint.Style.FILL);
					textPaint.setColor(textColor);
					textPaint.setTextScaleX(scaleX);
					if(textStyle.typeface != null)
					{
						textPaint.setTypeface(textStyle.typeface);
					}
					textPaint.setFakeBoldText(bold);
					textPaint.setUnderlineText(underline);
					if(italic)
					{
						// A negative skew leans glyphs to the right, which is why line widths get
						// an overhang allowance below.
						textPaint.setTextSkewX(-0.25F);
					}
					else
					{
						textPaint.setTextSkewX(0.0F);
					}
					textPaint.setStrikeThruText(strikeThru);
					textPaint.setTextSize(textSize);
					
					// A limit of 0 drops trailing empty strings, so "a\n\n" gives one line and
					// text made only of line breaks gives none.
					String[] lines = printString.split("\n", 0);
					
					// text made only of line breaks: print blank lines
					if(lines.length == 0)
					{
						// One blank line per character, so "\n\n\n" gives three single-space
						// lines. The background is forced white, so reverse mode paints no black
						// boxes for them.
						int length = printString.length();
						lines = new String[length];
						for(int cnt = 0; cnt < length; cnt++)
						{
							lines[cnt] = " ";
						}
						backColor = 0xFFFFFFFF;
					}
					
					// The first pass only measures, so the bitmap can be sized to the widest line
					// and the summed line heights.
					float maxWidth = 0.0F;
					float totalHeight = 0.0F;
					
					for(int cnt = 0; cnt < lines.length; cnt++)
					{
						float lineWidth = textPaint.measureText(lines[cnt]);
						
						// italic text leans out past the last character
						if(italic && (lines[cnt].length() > 0))
						{
							String line = lines[cnt];
							// Example: a last character 20 wide with equal size percentages adds
							// 20 * 0.25 = 5; doubling horizontalSize halves that to 2.5.
							lineWidth += textPaint.measureText(line.substring(line.length() - 1)) * 0.25F * textStyle.verticalSize / textStyle.horizontalSize;
						}
						
						// Height comes from a layout as wide as the measured line, so the font's
						// full line height is counted.
						float lineHeight = new StaticLayout(lines[cnt], textPaint, (int)Math.ceil(lineWidth),
								Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getHeight();
						
						// Lines shorter than the driver's line spacing are padded up to it, in
						// both the sizing and the drawing pass.
						if(lineHeight < textStyle.lineSpacing)
						{
							lineHeight = textStyle.lineSpacing;
						}
						totalHeight += lineHeight;
						
						if(maxWidth < lineWidth)
						{
							maxWidth = lineWidth;
						}
					}
					
					// Both totals are rounded up. For example, widths 120.3 and 98 with heights 30
					// and 30 give a bitmap of 121 by 60.
					textStyle.bitmap = Bitmap.createBitmap((int)Math.ceil(maxWidth), (int)Math.ceil(totalHeight), Bitmap.Config.RGB_565);
					
					Canvas canvas = new Canvas(textStyle.bitmap);
					Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
					backPaint.setStyle(Paint.Style.FILL);
					backPaint.setColor(0xFFFFFFFF);
					// The whole canvas is filled white first, so the area beside shorter lines
					// stays white even in reverse mode.
					canvas.drawPaint(backPaint);
					backPaint.setColor(backColor);
					
					float x = 0.0F;
					float y = 0.0F;
					
					// The second pass repeats the same measurements, so each line is drawn within
					// the heights counted in the first pass.
					for(int cnt = 0; cnt < lines.length; cnt++)
					{
						float lineWidth = textPaint.measureText(lines[cnt]);
						float overhang;
						
						if(italic && (lines[cnt].length() > 0))
						{
							String line = lines[cnt];
							overhang = textPaint.measureText(line.substring(line.length() - 1)) * 0.25F * textStyle.verticalSize / textStyle.horizontalSize;
							lineWidth += overhang;
						}
						else
						{
							overhang = 0.0F;
						}
						
						StaticLayout layout = new StaticLayout(lines[cnt], textPaint, (int)Math.ceil(lineWidth),
								Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
						float lineHeight = layout.getHeight();
						
						// x is set per line only for center and right alignment; alignment 0 keeps
						// x at 0, since the alignment is the same for every line.
						switch(textStyle.alignment)
						{
						case 1:
							// Example: maxWidth 100, overhang 4 and lineWidth 60 place the line at
							// (100 - 4 - 60) / 2 = 18.
							x = (maxWidth - overhang - lineWidth) / 2.0F;
							break;
						case 2:
							x = maxWidth - overhang - lineWidth;
							break;
						default:
							break;
						}
						
						// A line that is exactly "\r", as a blank line in CRLF text leaves, is not
						// drawn but still advances y.
						if(!lines[cnt].equals("\r"))
						{
							canvas.translate(x, y);
							// A background box sized to the line is drawn first, black in reverse
							// mode, and the text layout is drawn on top of it.
							canvas.drawRect(0.0F, 0.0F, lineWidth, lineHeight, backPaint);
							layout.draw(canvas);
							canvas.translate(-x, -y);
						}
						
						// y advances by the same padded height that was used when sizing the
						// bitmap.
						if(lineHeight < textStyle.lineSpacing)
						{
							lineHeight = textStyle.lineSpacing;
						}
						y += lineHeight;
					}
					
					canvas.save();
					canvas.restore();
					errorCode = 0;
				}
				else
				{
					textStyle.bitmap = null;
					errorCode = 1101;
				}
				
				if(errorCode != 0)
				{
					return errorCode;
				}
				
    			// Alignment is mapped again for printBitmap, so 1 becomes -2.
    			int bitmapOption = mapBitmapOption(alignment);
			
				if(bitmapOption == 1101)
				{
					return bitmapOption;
				}
				
				// Prints at width -11 with palette 1 and halftone on; errorCode stays 0 from the
				// drawing step.
				printer.printBitmap(textStyle.bitmap, -11, bitmapOption, 1, true);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
			// Any other exception gives 1104.
			errorCode = 1104;
		}

		return(errorCode);
	}

	/**
	 * There is no try block here: the driver's result is returned as is, or 1002 when not
	 * connected.
	 */
	public int printerCheck()
	{
		int errorCode;

		if(printer != null){
			errorCode = printer.printerCheck();
		}else{
			errorCode = 1002;
		}

		return(errorCode);
	}

	/**
	 * One-shot status read over USB: connects, runs printerCheck, stores status(0xff) into
	 * rawStatus[0] on success and disconnects. rawStatus must have at least one element.
	 */
	public int printerCheckExLib(int[] rawStatus, int portType, UsbDevice device)
	{
		int errorCode;
		
		lastError = "";
		
		try
		{
			if(printer != null)
			{
				return 1001;
			}
			
			// Port types other than 3 leave this 1101 preset, which is then returned.
			errorCode = 1101;
			
			if((rawStatus == null) || (rawStatus.length <= 0))
			{
				return 1101;
			}
			
			PrinterConnector pc = new PrinterConnector((byte)0x40);
			
			switch(portType)
			{
			case 3:
				try {
					errorCode = pc.connectUsb(context, device, timeoutUsb);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						errorCode = 1004;
					}else{
						errorCode = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			default:
				break;
			}
			
			if(errorCode == 0)
			{
				// The driver is created without initialization and used only for the check.
				printer = new CsjPosPrinter(encoding, pc);
				errorCode = printer.printerCheck();
				if(errorCode == 0){
					// Only the first element is written, and only when printerCheck returned 0.
					rawStatus[0] = printer.status(0xff);
				}
				
				// The disconnect result is ignored; the check result is what is returned.
				disconnectLib();
			}
		}catch(Exception e){
			Log.e("",e.toString());
			lastError = e.toString();
			disconnectLib();
			errorCode = 1104;
		}
		
		return(errorCode);
	}
	
	public int printerCheckExLib(int[] rawStatus, int portType, String logicalName)
	{
		return printerCheckExLib(rawStatus, portType, logicalName, defaultPort);	
	}
	
	/**
	 * Port type 6 shares the LAN timeout.
	 */
	public int printerCheckExLib(int[] rawStatus, int portType, String logicalName, int port)
	{
		int connectionTimeout;
		
		switch(portType)
		{
		case 0:
		case 6:
			connectionTimeout = timeoutLan;
			break;
		case 1:
		case 2:
			connectionTimeout = timeoutBluetooth;
			break;
		case 3:
			connectionTimeout = timeoutUsb;
			break;
		default:
			connectionTimeout = 8000;
			break;
		}
		
		return printerCheckExLib(rawStatus, portType, logicalName, port, connectionTimeout);
	}
	
	/**
	 * Same as the USB overload, plus LAN, Bluetooth and port type 6.
	 */
	public int printerCheckExLib(int[] rawStatus, int portType, String logicalName, int port, int connectionTimeout)
	{
		int errorCode;
		
		lastError = "";
		
		try
		{
			// Port type 6 never touches the printer field, so it may run while a regular
			// connection is held.
			if((printer != null) && (portType != 6))
			{
				return 1001;
			}
			
			errorCode = 1101;
			
			if((rawStatus == null) || (rawStatus.length <= 0))
			{
				return 1101;
			}
			
			PrinterConnector pc = new PrinterConnector((byte)0x40);
			
			if(connectionTimeout < minTimeout){
				connectionTimeout = minTimeout;
			}
			
			switch(portType)
			{
			case 0:
				try {
					errorCode = pc.connectLan(logicalName, port, connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						errorCode = 1004;
					}else{
						errorCode = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			case 1:
				try {
					errorCode = pc.connectBluetooth(logicalName,false,connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						errorCode = 1004;
					}else{
						errorCode = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			case 2:
				try {
					errorCode = pc.connectBluetooth(logicalName,true,connectionTimeout);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						errorCode = 1004;
					}else{
						errorCode = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
			case 3:
				try {
					errorCode = pc.connectUsb(context, null, timeoutUsb);
				} catch (PrinterException e) {
					if(e.getSubErrorCode() == 60001){
						errorCode = 1004;
					}else{
						errorCode = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
			case 6:
				// status is read directly without opening a connection
				try {
					// The connector's result is returned directly, skipping the driver path. On a
					// PrinterException errorCode becomes 1004 or 1003, and being nonzero it is
					// returned after the switch.
					return(PrinterConnector.checkStatus(logicalName, connectionTimeout, rawStatus));
				}catch(PrinterException e){
					if(e.getSubErrorCode() == 60001){
						errorCode = 1004;
					}else{
						errorCode = 1003;
					}
					Log.e("",e.getMessage()+""+Integer.toString(e.getErrorCode())+""+Integer.toString(e.getSubErrorCode())+"");
					lastError = e.getMessage();
				}
				break;
				
			default:
				break;
			}
			
			// Only a successful connect reaches the temporary driver; any other value, including
			// the 1101 preset, is returned unchanged.
			if(errorCode == 0)
			{
				printer = new CsjPosPrinter(encoding, pc);
				errorCode = printer.printerCheck();
				if(errorCode == 0){
					rawStatus[0] = printer.status(0xff);
				}
				
				disconnectLib();
			}
		}catch(Exception e){
			Log.e("",e.toString());
			lastError = e.toString();
			disconnectLib();
			errorCode = 1104;
		}
		
		return(errorCode);
	}

	/**
	 * status must be a non-null array with at least one element, and status[0] is reset to 0
	 * first. Without a connection, or on failure, an empty array is returned with the code in
	 * status[0].
	 */
	public byte[] readData(int numOfBytes, int[] status)
	{
		status[0] = 0;
		byte[] readData = new byte[0];
		
		try{
			if(printer != null){
				readData = printer.readResponse(numOfBytes);
			}else{
				status[0] = 1002;
				return(readData);
			}
		}catch(PrinterException e){
			status[0] = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
			status[0] = 1104;
		}
		
		return(readData);
	}
	
	/**
	 * Same result pattern as clearOutput; rotationMode is forwarded unchanged.
	 */
	public int rotatePrint(int rotationMode)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.rotatePrint(rotationMode);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}

		return(errorCode);
	}

	/**
	 * Runs a search and copies its status only if the caller supplied an array. Each found device
	 * is converted: interface 0 fills ipAddress, and macAddress from hardwareAddress; other
	 * interfaces fill bdAddress and deviceName; the remaining fields get empty strings.
	 */
	public CitizenPrinterInfo[] searchCitizenPrinter(int interfaceType, int timeout, /*OUT*/int[] status)
	{
    	CitizenPrinterInfo[] results = new CitizenPrinterInfo[0];
    	int[] searchStatus = new int[1];
		try{
			PrinterSearcher ps = new PrinterSearcher();
			
			ps.setContext(context);
			
			ps.searchESCPOSPrinter(interfaceType, timeout, searchStatus);
        	if(status != null){
        		status[0] = searchStatus[0];
        	}
        	if(searchStatus[0] == 0){
            	// Results are read through the static getResults, not from the search call's
            	// return value.
            	PrinterDeviceInfo[] searchResults = PrinterSearcher.getResults();
            	
            	results = new CitizenPrinterInfo[searchResults.length];
            	for(int cnt = 0; cnt < results.length; cnt++){
                	results[cnt] = new CitizenPrinterInfo();
                	if(interfaceType == 0){
                		results[cnt].ipAddress = searchResults[cnt].ipAddress;
                		results[cnt].macAddress = searchResults[cnt].hardwareAddress;
                		results[cnt].bdAddress = "";
                		results[cnt].deviceName = "";
                	}else{
                		results[cnt].ipAddress = "";
                		results[cnt].macAddress = "";
                		results[cnt].bdAddress = searchResults[cnt].hardwareAddress;
                		results[cnt].deviceName = searchResults[cnt].name;
                	}
            	}
        	}else{
            	results = new CitizenPrinterInfo[0];
        	}

		}catch(Exception e){
			if(status != null){
				status[0] = 1104;
			}
			results = new CitizenPrinterInfo[0];
		}
		return(results);
	}
	
    /**
     * With a status array the status-reporting search fills it; without one, searchPrinterNames is
     * used and no status is reported.
     */
    public String[] searchESCPOSPrinter(int interfaceType, int timeout, /*OUT*/int[] status)
    {
    	String[] results = new String[0];
    	
    	try{
    		PrinterSearcher ps = new PrinterSearcher();
    		
    		ps.setContext(context);
    		
	    	if(status != null){
	    		results = ps.searchESCPOSPrinter(interfaceType, timeout, status);
	    	}else{
	    		results = ps.searchPrinterNames(interfaceType, timeout);
	    	}
		} catch(Exception e){
    		if(status != null){
    			status[0] = 1104;
    		}
    		results = new String[0];
		}

    	return(results);
    }
    
	/**
	 * Null is rejected with 1101 and the previous context is kept. The context is used by USB
	 * connects and by printer searches.
	 */
	public int setContext(Context ctx)
	{
		int errorCode = 0;
		
		if(ctx == null)
		{
			errorCode = 1101;
		}
		else
		{
			context = ctx;
		}
		
		return(errorCode);
	}
	
	/**
	 * The name is compared first with canonical charset names, then with aliases. Both comparisons
	 * use equals, so case must match. Unknown names return 1101 and change nothing.
	 */
	public int setEncoding(String encoding)
	{
		boolean encodingCheck = false;

		for (Charset item : charsetMap.values()) {
		    if (item.name().equals(encoding)) {
		    	encodingCheck = true;
		    	break;
		    }
		}

		if(encodingCheck == false)
		{
			for (Charset item : charsetMap.values()) {
				for (String encodingAliase : item.aliases()){
					if(encodingAliase.equals(encoding) == true)
					{
				    	encodingCheck = true;
				    	break;
					}
				}
				if(encodingCheck == true){
					break;
				}
			}
			
			if(encodingCheck == false){
				return(1101);
			}
		}
    	
    	// The live driver is updated too, and the stored value reaches drivers created by later
    	// connects.
    	if(printer != null){
    		printer.setEncoding(encoding);
    	}
    	
    	this.encoding = encoding;

    	return(0);
	}
	
	/**
	 * Same result pattern as clearOutput; the map mode is forwarded unchecked.
	 */
	public int setMapMode(int mapMode)
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				printer.setMapMode(mapMode);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){	
		}
		
		return(errorCode);
	}

	/**
	 * Uses option 0, which means halftone on and palette 4.
	 */
	public int setNVBitmapLib(int imageNumber, String fileName, int width)
	{
		return(setNVBitmapLib(imageNumber, fileName, width, 0));
	}
	
	/**
	 * The width is checked and, unlike printBitmapLib, the mapped value is forwarded. No alignment
	 * is involved.
	 */
	public int setNVBitmapLib(int imageNumber, String fileName, int width, int option)
	{
		int errorCode;

		try{
			if(printer != null){
				int bitmapMode = mapBitmapMode(width);
				
				if(bitmapMode == 1101)
				{
					return bitmapMode;
				}
				
				errorCode = 0;
				
				boolean halftoneEnable;
				int paletteMode;
				
				// Same halftone rule as printBitmapLib: off only when bits 4 to 7 are exactly
				// 0x20.
				halftoneEnable = ((option & 0xf0) != 0x20);
				
				// Palette 8 only when the low four bits are exactly 8, otherwise 4. So 0x28 gives
				// palette 8 with halftone off, and 0x01 gives 4.
				paletteMode = ((option & 0x0f) == 8) ? 8 : 4;
				printer.setNVBitmap(imageNumber, fileName, bitmapMode, paletteMode, halftoneEnable);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
			errorCode = 1104;
		}

		return(errorCode);
	}

	/**
	 * Page-mode setters share the clearOutput result pattern and forward their argument unchanged.
	 */
	public int setPageModeHorizontalPosition(int horizontalPosition)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.setPageModeHorizontalPosition(horizontalPosition);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}

		return(errorCode);
	}

	/**
	 * The area string is forwarded as is; its format is left to the driver.
	 */
	public int setPageModePrintArea(String string)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.setPageModePrintArea(string);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}

		return(errorCode);
	}

	public int setPageModePrintDirection(int printDirection)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.setPageModePrintDirection(printDirection);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}

		return(errorCode);
	}

	public int setPageModeVerticalPosition(int verticalPosition)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.setPageModeVerticalPosition(verticalPosition);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}

		return(errorCode);
	}

	/**
	 * A negative value returns 1101. Zero and above are stored, applied to a live driver at once,
	 * and applied to each future driver after its initialization.
	 */
	public int setPrintCompletedTimeout(int timeout){
		if(timeout < 0){
			return(1101);
		}

		if(printer != null){
			printer.setBusyTimeout(timeout);
		}

		printCompletedTimeout = timeout;

		return(0);
	}
	
	/**
	 * Sets the spacing that printTextLocalFont later reads as its minimum line height.
	 */
	public int setRecLineSpacing(int spacing)
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				printer.setRecLineSpacing(spacing);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}
		
		return(errorCode);
	}

	/**
	 * Same result pattern as clearOutput; width is forwarded unchanged.
	 */
	public int setRecLineWidth(int width)
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				printer.setRecLineWidth(width);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}
		
		return(errorCode);
	}

	/**
	 * Returns 0 when not connected; otherwise the driver's value is returned unchanged.
	 */
	public int status()
	{
		int errorCode = 0;
		
		if(printer != null){
			errorCode = printer.status();
		}
		
		return(errorCode);
	}

	/**
	 * The mask is forwarded as given; returns 0 when not connected.
	 */
	public int status(int mask)
	{
		int errorCode = 0;
		
		if(printer != null){
			errorCode = printer.status(mask);
		}
		
		return(errorCode);
	}


	/**
	 * Same result pattern as clearOutput; transactionControl is forwarded unchanged.
	 */
	public int transactionPrint(int transactionControl)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.transactionPrint(transactionControl);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}

		return(errorCode);
	}
	
	/**
	 * The driver's return value is the result on success.
	 */
	public int unitFeed(int additionalAdvanceCount)
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				errorCode = printer.unitFeed(additionalAdvanceCount);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}
		
		return(errorCode);
	}

	/**
	 * All watermark arguments are forwarded unchanged, and 0 is returned once the driver call
	 * completes.
	 */
	public int watermarkPrint(int dataId, int leftMargin, int topMargin, int positionType, int brightness)
	{
		int errorCode = 1104;

		try{
			if(printer != null){
				printer.watermarkPrint(dataId, leftMargin, topMargin, positionType, brightness);
				errorCode = 0;
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}

		return(errorCode);
	}

	/**
	 * Raw bytes go to the driver's writeData, whose return value is the result.
	 */
	public int writeData(byte[] data)
	{
		int errorCode = 1104;
		
		try{
			if(printer != null){
				errorCode = printer.writeData(data);
			}else{
				errorCode = 1002;
			}
		}catch(PrinterException e){
			errorCode = this.translateError(e.getErrorCode(), e.getSubErrorCode());
		}catch(Exception e){
		}
		
		return(errorCode);
	}
}
