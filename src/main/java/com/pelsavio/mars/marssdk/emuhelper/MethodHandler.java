package com.pelsavio.mars.marssdk.emuhelper;

/**
 * A hook that stands in for a method of the code run under the emulator: it gets the hooked
 * method's class and name, whether it is static, and its arguments, and returns its result.
 */
public interface MethodHandler {
    Object handle(String thisClassName, String thisMethodName, boolean isStatic, Object... args) throws Exception;
}
