package com.pelsavio.tmmssuite.scan.gpblocker.compose

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Finder steps read from the JSON rules. Each reads the node state under [source] and writes the
 * nodes it finds under [target].
 */
class SearchFinder {
    var source: String = ""
    var target: String = ""
    /** The class name searched for: [matchType] 1 equals it, 2 contains it. */
    var className: String? = null
    var matchType = 1
    /** Most nodes to collect. */
    var limit = 1
}

/** Picks node [index] of a multi-node state. */
class IndexFinder {
    var source: String = ""
    var target: String = ""
    var index = 0
}

/** Takes child [index] of a single node. */
class ChildFinder {
    var source: String = ""
    var target: String = ""
    var index = 0
}

/** Hands the node under [source] to the app name ([resultType] 1) or developer (2) list. */
class ResultFinder {
    var source: String = ""
    var resultType = 0
}

/** The node (or, after a search, the nodes) a finder key stands for. */
class MatchState(val isMultiple: Boolean, val node: AccessibilityNodeInfo?, val nodes: List<AccessibilityNodeInfo>?)
