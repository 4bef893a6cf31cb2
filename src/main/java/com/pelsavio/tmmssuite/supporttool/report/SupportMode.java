/*
 * Enum of the support tool's modes; All is its own constant, not a combination of the other two
 * values.
 */
package com.pelsavio.tmmssuite.supporttool.report;

public enum SupportMode {
    CollectLog,
    DumpInfo,
    All,
}
