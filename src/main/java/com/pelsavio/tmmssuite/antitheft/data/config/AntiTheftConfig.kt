package com.pelsavio.tmmssuite.antitheft.data.config

/** The password policy under the name the enterprise event layers use. */
typealias AntiTheftConfig = com.pelsavio.tmmssuite.antitheft.policy.model.AntiTheftConfig
