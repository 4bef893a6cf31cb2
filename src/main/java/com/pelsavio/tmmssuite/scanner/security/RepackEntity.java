package com.pelsavio.tmmssuite.scanner.security;

/** Values of the Type and ScanType columns of the repack scan history. */
public class RepackEntity {
    public enum SourceType { APP, PACKAGE }

    public enum ScanType { REALTIME, MANUAL }
}
