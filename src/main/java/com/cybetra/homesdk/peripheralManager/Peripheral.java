/*
 * Sets and reads USB port configuration by sending intents to an external secure API service, and
 * works out port counts from the device model and hub type. setUSBPorts goes through
 * setDevicePortsJSON, which wraps the caller's JSON under keys chosen from Build.MODEL and the
 * "elo_hub_type" secure setting, then dispatches it. Requests go out either as an explicit service
 * start, with replies caught by peripheralListener, or as a broadcast, with the ordered port query
 * answered through USBPortsStatusReceiver. Results reach callers as sendMessage calls on their
 * Handler, tagged with the result codes below. peripheralHandler is shared state that each
 * startService call overwrites.
 */
package com.cybetra.homesdk.peripheralManager;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Peripheral extends AccountManager {

    /**
     * Codes passed to sendMessage with each result, so a Handler can tell which request a message
     * answers.
     */
    public static final int SET_USB_PORTS_RESULT_CODE = 401;
    public static final int GET_USB_PORTS_RESULT_CODE = 402;
    public static final int START_USB_MONITOR_RESULT_CODE = 403;
    public static final int STOP_USB_MONITOR_RESULT_CODE = 404;
    public static final int MAX_USB_PORTS = 405;
    public static final int GET_HUB_TYPE_RESULT_CODE = 406;

    /**
     * Shared instance; fields such as peripheralHandler and modelObj belong to it, so callers
     * using it share that state.
     */
    public static Peripheral instance = new Peripheral();
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";
    private static final String ACTION_GET_DEVICE_PORTS = "com.elo.secure.action.GET_DEVICE_PORTS";
    private static final String ACTION_SET_DEVICE_PORTS = "com.elo.secure.action.SET_DEVICE_PORTS";
    private static final String ACTION_GET_HUB_TYPE = "com.elo.secure.action.GET_HUB_TYPE";
    private static final String ELO_SECURE_PERMISSION = "elo.permission.ELO_SECURE";

    /**
     * Build.MODEL strings compared with the running device; PUCK_PANEL selects the "puckpanel"
     * section in setDevicePortsJSON.
     */
    private static final String ISERIES_2="Elo-i3",
            PUCK_PANEL="Elo-i3-Puck",LINFORD_10="Elo-i3-10Lfd",LINFORD_15="Elo-i3-15Lfd";
    /**
     * Hold the parsed port JSON and the context, token and handler of the latest
     * setDevicePortsJSON call whose JSON parsed; each such call overwrites them.
     */
    JSONObject modelObj;
    Context mCtx;
    String mAccessToken;
    Handler mHandler;

    /**
     * Exact Build.MODEL names that setDevicePortsJSON maps to JSON section keys and getMaxUSBPort
     * maps to port counts.
     */
    private static final String MODEL_PERF_10="10in-I-Series-4",
            MODEL_PERF_HH="M50",
            MODEL_PERF_HHP="M60-Pay",
            MODEL_PERF_HHC="M50C",
            MODEL_PERF_HHPC="M60C-Pay",
            MODEL_PERF_15="15in-I-Series-4",
            MODEL_PERF_TYPC_15="15in-I-Series-4-USB-C",
            MODEL_PERF_22="22in-I-Series-4",
            MODEL_PERF_PUCK="Backpack-4",
            MODEL_VALUE_10="10in-I-Series-4-Value",
            MODEL_VALUE_15="15in-I-Series-4-Value",
            MODEL_VALUE_22="22in-I-Series-4-Value",
            MODEL_VALUE_PUCK="Backpack-4-Value",
            MODEL_PP_13="Elo-PP3-13",
            MODEL_PP_15="Elo-PP3-15",
            MODEL_VALUE_TYPC_15="15in-I-Series-4-USBC-V";





    /**
     * Action names built on the inherited ACTION prefix and sent through startService.
     */
    private final String ACTION_START_USB_MONITOR = Peripheral.ACTION + "START_USB_MONITOR";
    private final String ACTION_STOP_USB_MONITOR = Peripheral.ACTION + "STOP_USB_MONITOR";
    private final String ACTION_GET_MAX_USB_PORTS = Peripheral.ACTION + "GET_MAX_USB_PORTS";

    /**
     * The message only reports whether setDevicePortsJSON built and dispatched the request, not
     * the service's own reply. It is posted right away, after registerInvalidActionReceiver is
     * called.
     */
    public void setUSBPorts(Context context, String token, String json, Handler handler) {
        Log.d(TAG, "SDK setUSBPorts" + json);
        String msg = setDevicePortsJSON(context, token, json, handler) ? "Success" : "Failure";
        registerInvalidActionReceiver(context, handler);
        sendMessage(handler, SET_USB_PORTS_RESULT_CODE, msg);
    }

    public void getUSBPorts(Context context, String token, Handler handler) {
        // When isQPerf or isQVal is true, the request is an explicit service start and its reply
        // comes back through peripheralListener as GET_USB_PORTS_RESULT_CODE. Otherwise it is an
        // ordered broadcast limited to holders of the secure permission, and
        // USBPortsStatusReceiver reads its final result data.
        if(isQPerf()|| isQVal()){
            Intent intent=getEloIntentWithFlag(context, token, ACTION_GET_DEVICE_PORTS);
            intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            startService(context,intent,handler);

        }else {
            Intent intent = getEloIntent(context, token, ACTION_GET_DEVICE_PORTS);
            context.sendOrderedBroadcast(intent, ELO_SECURE_PERMISSION,
                    new USBPortsStatusReceiver(handler), null, Activity.RESULT_OK, null, null);
            registerInvalidActionReceiver(context, handler);
        }
    }

    /**
     * Returns false on empty JSON, unparseable JSON, an unlisted model or any exception while
     * dispatching, and true once the request has been sent.
     */
    private boolean setDevicePortsJSON(Context ctx,String token, String json, Handler handler) {


        String model=Build.MODEL;
        Log.i(LOG_TAG, "Inside setDevicePortsJSON model:= " + model);
        if (TextUtils.isEmpty(json)) {
            Log.e(LOG_TAG, "Invalid JSON");
            return false;
        } else {
            try {
                // Outer document sent to the service; the caller's JSON becomes the value of its
                // model and hub keys.
                JSONObject jsonObj = new JSONObject();

                // Throws JSONException unless json is a JSON object; that is caught below and the
                // method returns false.
                modelObj = new JSONObject(json);

                // These are assigned before the model checks, so a call on an unsupported model
                // still overwrites them.
                mCtx=ctx;
                mAccessToken=token;
                mHandler=handler;

                Log.d(TAG,"check models");
                // Example: Build.MODEL "Elo-i3-15Val" matches no branch before the value one, so
                // the caller's object P is stored as {"iseries2val": P}.
                if(MODEL_PP_15.equals(model)){
                    jsonObj.put("paypoint2", modelObj);
                }
                else if("Elo-i3-10Std".equals(model)|| "Elo-i3-15Std".equals(model)||"Elo-i3-22Std".equals(model)){
                    jsonObj.put("iseries2", modelObj);
                }
                else if("Elo-i3-10Val".equals(model)|| "Elo-i3-15Val".equals(model)){
                    jsonObj.put("iseries2val", modelObj);
                }
                else if (PUCK_PANEL.equals(model)){
                    jsonObj.put("puckpanel", modelObj);
                }
                else if(MODEL_PERF_10.equals(model)||MODEL_PERF_15.equals(model)||MODEL_PERF_22.equals(model)){
                    jsonObj.put("iseries4perf", modelObj);
                }
                else if(MODEL_PERF_HH.equals(model)||MODEL_PERF_HHC.equals(model)||MODEL_PERF_HHP.equals(model)||MODEL_PERF_HHPC.equals(model)||MODEL_PERF_TYPC_15.equals(model)){
                    // handheld and USB-C models add no model section
                }
                else if(MODEL_PERF_PUCK.equals(model)){
                    jsonObj.put("backpackperf", modelObj);
                }
                else if(MODEL_VALUE_10.equals(model)||MODEL_VALUE_15.equals(model)||MODEL_VALUE_22.equals(model)){
                    Log.d(TAG,"value device");
                    jsonObj.put("iseries4val", modelObj);
                }else if(MODEL_VALUE_PUCK.equals(model)){
                    jsonObj.put("backpackval", modelObj);
                }
                else {
                    Log.e(LOG_TAG, "Opertaion is not support in this device model ");
                    return false;
                }
                // Defaults to -1 when the setting is absent. -1, 1 and values above 6 match no
                // case, so no hub section is added.
                int hubtype = android.provider.Settings.Secure.getInt(ctx.getContentResolver(),
                        "elo_hub_type", -1);
                Log.d(TAG,"hubtype"+hubtype);
                switch(hubtype){
                    case 0:
                        //do nothing
                        break;
                    case 2:
                        // The same object goes under both the model key and the hub key. Example:
                        // model "22in-I-Series-4" with hub type 4 gives {"iseries4perf": P,
                        // "pos_cfd": P, "rev": ..., "version": ...}.
                        jsonObj.put("pos_hub", modelObj);
                        break;
                    case 3:
                        jsonObj.put("iohub", modelObj);
                        break;
                    case 4:
                        jsonObj.put("pos_cfd", modelObj);
                        break;
                    case 5:
                        jsonObj.put("pos_nocfd", modelObj);
                        break;
                    case 6:
                        jsonObj.put("flip_stand", modelObj);
                        break;


                }
                // Stamps the request with the current time in milliseconds, as a string.
                jsonObj.put("rev", Long.toString(System.currentTimeMillis()));

                jsonObj.put("version", "application/vnd.com.elotouch.ic.deviceports.1.20.json");
                Log.d(TAG,"json hub vaue"+jsonObj.toString());

                // Both branches send the same JSON text under the "JSON" extra. The first starts
                // the service directly, which also registers peripheralListener. The second
                // broadcasts it to permission holders with no reply receiver.
                if(isQVal()||isQPerf()){
                    Intent intent=getEloIntentWithFlag(ctx,token,ACTION_SET_DEVICE_PORTS);
                    intent.putExtra("JSON", jsonObj.toString());
                    intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
                    startService(ctx,intent,handler);

                }else{
                    Intent intent = getEloIntentWithFlag(ctx, token, ACTION_SET_DEVICE_PORTS);
                    Bundle extras = new Bundle();
                    extras.putString("JSON", jsonObj.toString());
                    intent.putExtras(extras);
                    ctx.sendBroadcast(intent, ELO_SECURE_PERMISSION);
                    Log.d(TAG,"sending broadcast");
                }
                // True only means the request was dispatched, not that the service applied it.
                return true;
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Inside setDevicePortsJSON - JSONException" + je);
                je.printStackTrace();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Inside setDevicePortsJSON - Exception");
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Returns the built-in USB port count for Build.MODEL, or 0 for an unrecognised model such as
     * "Elo-PP3-13".
     */
    public int getMaxUSBPort() {
        String model = Build.MODEL;
        Log.d(TAG, "model" + model);
        int NO_OF_MAX_PORTS;

        // Substring checks run in order, so a more specific name must come before any shorter name
        // it contains; for example, "Elo-i3-Puck" and the Linford models are tested before
        // "Elo-i3". The I-Series 4 performance models are matched whole, as their names begin the
        // USB-C and value models' names.
        if (Build.MODEL.contains("Elo-PP3-15")) {
            Log.e(LOG_TAG, "Device is Paypoint 3.0 and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 6;
        } else if(Build.MODEL.contains("Elo-i3-Puck")){
            Log.e(LOG_TAG,"Device is Puck Panel and model is :"+Build.MODEL);
            NO_OF_MAX_PORTS = 2;
        } else if(Build.MODEL.contains("Elo-i3-10Lfd") || Build.MODEL.contains("Elo-i3-15Lfd")){
            Log.e(LOG_TAG,"Device is Linford and model is :"+Build.MODEL);
            NO_OF_MAX_PORTS =3;
        }
        else if (Build.MODEL.contains("Elo-i3")) {
            // Example: "Elo-i3-15Val" ends with "Val" and gives 1, while "Elo-i3-22Std" gives 5.
            if(Build.MODEL.endsWith("Val")){
                Log.e(LOG_TAG, "Device is I-Series Value edition and model is :" + Build.MODEL);
                NO_OF_MAX_PORTS = 1;
            }else {
                Log.e(LOG_TAG, "Device is I-Series and model is :" + Build.MODEL);
                NO_OF_MAX_PORTS = 5;
            }
        }
        else if (MODEL_PERF_10.equals(model) ||
                MODEL_PERF_15.equals(model) ||
                MODEL_PERF_22.equals(model)) {
            Log.e(LOG_TAG, "Device is iseries4perf and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 6;

        }else if(MODEL_PERF_HH.equals(model)||MODEL_PERF_HHC.equals(model)||MODEL_PERF_HHP.equals(model)||MODEL_PERF_HHPC.equals(model)||MODEL_PERF_TYPC_15.equals(model)){
            Log.e(LOG_TAG, "Device is perfhandheld and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 1;

        }else if (Build.MODEL.contains("Backpack-4")) {
            Log.e(LOG_TAG, "Device is perfpuck and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 5;
        }else if (Build.MODEL.contains("10in-I-Series-4-Value") ||
                Build.MODEL.contains("15in-I-Series-4-Value") ||
                Build.MODEL.contains("22in-I-Series-4-Value")) {
            Log.e(LOG_TAG, "Device is value and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 6;
        }
        else if (Build.MODEL.contains("15in-I-Series-4-USBC-V")) {
            Log.e(LOG_TAG, "Device is valuetypc and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 1;
        }
        else if (Build.MODEL.contains("Backpack-4-Value")) {
            Log.e(LOG_TAG, "Device is valuepuck and model is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 5;
        }

        else {
            Log.e(LOG_TAG, "Device type is :" + Build.MODEL);
            NO_OF_MAX_PORTS = 0;
        }

        return NO_OF_MAX_PORTS;
    }

    /**
     * Returns the port count of an attached hub from the "elo_hub_type" secure setting. Example:
     * type 6 gives 6, types 2 to 5 give 4 and a negative type gives 0. Type 0, type 1, types above
     * 6 and a missing setting all leave count at -1.
     */
    public int getMaxExtUSBPort(Context ctx) {


        int count = -1;
        int hubtype = 0;
        try {
            // With no default given, getInt throws SettingNotFoundException when the setting is
            // absent; the catch below then returns -1.
            hubtype = android.provider.Settings.Secure.getInt(ctx.getContentResolver(),
                    "elo_hub_type");

            Log.d(TAG, "hubtype" + hubtype);
            switch (hubtype) {
                case 0:
                    //do nothing
                    break;
                case 2:
                    count = 4;
                    break;
                case 3:
                    count = 4;
                    break;
                case 4:
                    count = 4;
                    break;
                case 5:
                    count = 4;
                    break;
                case 6:
                    count = 6;
                    break;

                default:
                    if (hubtype < 0) {
                        count = 0;
                        Log.d(TAG, "NO hubs attached");
                    }
                    break;

            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return count;
    }






    /**
     * The success message is posted as soon as startService returns, without waiting for any
     * reply. startService still registers peripheralListener and replaces peripheralHandler.
     */
    public void startUsbMonitoring(Context context, String token, Handler handler) {
        PrintLog.d("startUsbMonitoring");

        Intent intent = getEloIntentWithFlag(context, token, ACTION_START_USB_MONITOR);
        startService(context, intent, handler);
        sendMessage(handler, START_USB_MONITOR_RESULT_CODE, "Service started successfully");
    }

    /**
     * Like startUsbMonitoring, it reports success right after dispatch, whatever the service later
     * does.
     */
    public void stopUsbMonitoring(Context context, String token, Handler handler) {

        PrintLog.d("stopUsbMonitoring");

        Intent intent = getEloIntentWithFlag(context, token, ACTION_STOP_USB_MONITOR);
        startService(context, intent, handler);
        sendMessage(handler, STOP_USB_MONITOR_RESULT_CODE, "Service stopped successfully");

    }

    /*Private/Internal functions*/
    private void startService(Context context, Intent intent, Handler handler) {
        intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        context.startService(intent);
        peripheralHandler=handler;
        IntentFilter intentFilter = getIntentFilter("");
        intentFilter.addAction(RESPONSE_GET_DEVICE_PORTS);
        intentFilter.addAction(RESPONSE_GET_HUB_TYPE);
        context.registerReceiver(peripheralListener, intentFilter);
    }

    /**
     * Reply actions the service broadcasts back; peripheralListener maps them to
     * GET_USB_PORTS_RESULT_CODE and GET_HUB_TYPE_RESULT_CODE.
     */
    private static final String RESPONSE_GET_DEVICE_PORTS = Peripheral.ACTION+"RESPONSE_GET_DEVICE_PORTS";
    private static final String RESPONSE_GET_HUB_TYPE = Peripheral.ACTION+"RESPONSE_GET_HUB_TYPE";

    /**
     * Handler of the latest startService call, read by peripheralListener when a reply arrives.
     */
    private Handler peripheralHandler;

    private BroadcastReceiver peripheralListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "peripheralListener - onReceive "+action);
            // Continues only when isValidTokenAction accepts the action. With null extras nothing
            // is sent and the listener stays registered.
            if (isValidTokenAction(action, peripheralHandler)) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    // Stays 35 when the action is neither response action.
                    int RESULT_CODE=35;
                    String toastMsg = "";
                    if(RESPONSE_GET_DEVICE_PORTS.equalsIgnoreCase(action)) {
                        RESULT_CODE = GET_USB_PORTS_RESULT_CODE;
                    }
                    else if(RESPONSE_GET_HUB_TYPE.equalsIgnoreCase(action)) {
                        RESULT_CODE = GET_HUB_TYPE_RESULT_CODE;
                    }
                    PrintLog.d( "RESULT_CODE : " + RESULT_CODE);


                    // Maps the service's status number to text. Example: RESPONSE_CODE 1 gives
                    // "Success, Reboot device to reflect changes." and any number outside -2 to 1
                    // gives "Unknown Error".
                    if (data.containsKey("RESPONSE_CODE")) {
                        int val = data.getInt("RESPONSE_CODE", 0);
                        PrintLog.d( "RESPONSE_CODE: " + val);

                        switch (val) {
                            case -1:
                                toastMsg = "Failure, Available in AndroidHomeMode only";
                                break;

                            case 0:
                                toastMsg = "Property already set";
                                break;

                            case 1:
                                toastMsg = "Success, Reboot device to reflect changes.";
                                break;

                            case -2:
                                toastMsg = "Failure invalid value";
                                break;

                            default:
                                toastMsg = "Unknown Error";
                                break;

                        }
                    }
                    // When present, RESPONSE_VALUE replaces any text set from RESPONSE_CODE; port
                    // or hub data arrives this way.
                    if (data.containsKey("RESPONSE_VALUE")) {
                        toastMsg = data.getString("RESPONSE_VALUE", "");
                        PrintLog.d( "RESPONSE_VALUE > " + toastMsg);

                    }

                    // Unregisters before reporting, so later broadcasts are not handled by this
                    // registration. Android throws IllegalArgumentException for a receiver that is
                    // not registered; the handler then gets the exception text under the same
                    // code.
                    try {
                        context.unregisterReceiver(peripheralListener);
                        if(peripheralHandler!=null)
                            sendMessage(peripheralHandler, RESULT_CODE, toastMsg);
                    } catch(Exception e) {
                        PrintLog.e("peripheralListener - Exception:"+e);
                        if(peripheralHandler!=null)
                            sendMessage(peripheralHandler, RESULT_CODE, "peripheralListener - Exception:\n"+e.getMessage());
                    }
                }
            }
        }
    };

    private static String LOG_TAG = "PeripheralManager";

    /**
     * Final receiver of the ordered port-query broadcast; it holds the Handler passed to
     * getUSBPorts.
     */
    private class USBPortsStatusReceiver extends BroadcastReceiver {

        private final Handler handler;


        public USBPortsStatusReceiver(Handler handler) {
            this.handler = handler;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "USB Ports status - onReceive()");
            // getResultData holds whatever result data earlier receivers in the ordered chain set;
            // the broadcast started with null.
            String data = getResultData();
            if(data != null) {
                // With a null handler the data is only logged as an invalid token and nothing is
                // sent.
                if(handler != null) {
                    sendMessage(handler, GET_USB_PORTS_RESULT_CODE, data);
                } else {
                    PrintLog.e("USBPortsStatusListener - INVALID TOKEN");
                    if(handler != null)
                        sendMessage(handler, INVALID_TOKEN_CODE, INVALID_TOKEN_MESSAGE);
                }
            } else {
                // Null result data, meaning no receiver in the chain answered with data, is
                // reported with code 35.
                PrintLog.e("USBPortsStatusListener - data null");
                if(handler != null)
                    sendMessage(handler, 35, "USB ports data null");
            }
        }

    }

}
