package com.pelsavio.tmmssuite.common

/** Posted on the event buses to ask the monitors to check that they are running. */
class MonitorCheckTask
