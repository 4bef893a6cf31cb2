package shared.core.bus.event

/** Dispatched when a safe-install session hands its package to the scanner. */
class SafeInstallEvent
