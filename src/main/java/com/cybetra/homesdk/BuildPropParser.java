package com.cybetra.homesdk;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The properties of a build (a build.prop: key=value lines, # comments), read from its file or
 * from its bytes, e.g. ro.build.date.utc and ro.build.version.incremental.
 */
public class BuildPropParser {

    private final Properties properties = new Properties();

    public BuildPropParser(File buildProp, Context context) throws IOException {
        try (InputStream in = new FileInputStream(buildProp)) {
            load(in);
        }
    }

    public BuildPropParser(ByteArrayOutputStream buildProp, Context context) throws IOException {
        load(new ByteArrayInputStream(buildProp.toByteArray()));
    }

    private void load(InputStream in) throws IOException {
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** The value of the property, null when the build does not set it. */
    public String getProp(String key) {
        return properties.getProperty(key);
    }
}
