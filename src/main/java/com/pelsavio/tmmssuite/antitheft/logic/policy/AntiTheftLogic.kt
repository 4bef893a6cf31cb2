package com.pelsavio.tmmssuite.antitheft.logic.policy

/** The anti-theft logic under the name the enterprise event layers use. */
typealias AntiTheftLogic = com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic
