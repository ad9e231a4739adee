package com.cybetra.homesdk.systemManager;

import android.content.Context;
import android.net.Uri;

import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads a network configuration CSV (a header row of field names, then a row of their values)
 * into the static json, which setEloNetworkConf hands on to EloNetworkConfiguration.
 */
public class CsvToJson {

	/** The fields of the last parsed file; empty when it could not be read. */
	public static JSONObject json = new JSONObject();

	public static void parseCSVFile(Context context, Uri uri) {
		json = new JSONObject();
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			List<String> names = parseLine(reader.readLine());
			List<String> values = parseLine(reader.readLine());
			for (int i = 0; i < names.size() && i < values.size(); i++) {
				json.put(names.get(i).trim(), values.get(i));
			}
		} catch (Exception e) {
			PrintLog.e("parseCSVFile " + uri + ": " + e);
		}
		PrintLog.d("parseCSVFile fields: " + json.names());
	}

	/** One CSV line: fields split on commas; a quoted field may hold commas, and "" stands for ". */
	private static List<String> parseLine(String line) {
		List<String> fields = new ArrayList<>();
		if (line == null) {
			return fields;
		}
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c != '\r') {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
