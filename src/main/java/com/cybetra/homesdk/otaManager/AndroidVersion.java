/*
 * Gives each listed Android build variant a fixed label string, readable through the public label
 * field or getLabel.
 */
package com.cybetra.homesdk.otaManager;

public enum AndroidVersion 
{
	ANDROID_Q_GMS_PERF("i4_in15_std"),
	ANDROID_Q_AOSP_PERF("i4_in15_std_aosp"),
	ANDROID_Q_GMS_VAL("i4_in15_value"),
	ANDROID_Q_AOSP_VAL("i4_in15_value_aosp"),
	ANDROID_OREO_AOSP("I-SERIES-3.0-STD_10_8.1_AOSP_G-SENSOR_PANEL-20_WW"),
	ANDROID_OREO_GMS("I-SERIES-3.0-STD_15_8.1_GMS_G-SENSOR_PANEL-30_WW"),
    ANDROID_NOGUAT_AOSP("I-SERIES-2.0-STD_10_7.1.2_G-SENSOR_PANEL-20"),
	/**
	 * Carries the same label as ANDROID_NOGUAT_AOSP, so a label alone cannot tell these two
	 * constants apart.
	 */
	ANDROID_KITKAT_AOSP("I-SERIES-2.0-STD_10_7.1.2_G-SENSOR_PANEL-20");

    public final String label;

    public String getLabel() { return this.label; }

    AndroidVersion(String label)
    {
        this.label = label;
    }
}
