/*
 * Reuses FileProvider unchanged under a provider class of the app's own.
 */
package com.pelsavio.tmmssuite.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
