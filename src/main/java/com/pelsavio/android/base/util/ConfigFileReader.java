package com.pelsavio.android.base.util;

import com.pelsavio.tmmssuite.enterprise.util.IniParser;

import java.io.IOException;
import java.io.InputStream;

/** The name some callers use for IniParser: reads "[section]" and "key=value" lines. */
public class ConfigFileReader extends IniParser {
    public ConfigFileReader(InputStream input) throws IOException {
        super(input);
    }
}
