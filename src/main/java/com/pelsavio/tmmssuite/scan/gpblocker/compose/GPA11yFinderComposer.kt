/*
 * Runs a small script of accessibility-node lookups described in JSON and collects the nodes it
 * ends on. parseFinders turns a JSON array of type and finder entries into typed finder objects.
 * composeFinders then applies them in order against a shared map of named match states, starting
 * from the "_origin" entry that holds the input node. Each search, index or child step reads the
 * state named by its source and writes a new state under its target, so later steps build on
 * earlier ones; result steps copy a single-node state into the name or dev list. Touched nodes are
 * tracked and recycled at the end unless they are the input or a result.
 */
package com.pelsavio.tmmssuite.scan.gpblocker.compose

import android.view.accessibility.AccessibilityNodeInfo
import com.google.gson.Gson
import com.pelsavio.android.base.util.AppLogger
import org.json.JSONArray
import org.json.JSONObject

class GPA11yFinderComposer {
    /**
     * Each array entry must be an object with string fields "type" and "finder", the latter itself
     * a JSON string handed to Gson for the matching finder class. Entries with an unknown type are
     * skipped. Any exception, such as a non-object entry or a missing field, stops parsing and
     * returns the finders read up to that point, so an unparsable string yields an empty list.
     */
    fun parseFinders(jsonString: String): List<Any> {
        val finders: MutableList<Any> = mutableListOf()
        try {
            val finderArray = JSONArray(jsonString)
            for (i: Int in 0 until finderArray.length()) {
                val finderObj = finderArray.get(i) as JSONObject
                val finderDetail = finderObj.getString("finder")
                val finderType = finderObj.getString("type")

                when (finderType) {
                    "search" -> finders.add(
                        Gson().fromJson(
                            finderDetail,
                            SearchFinder::class.java
                        )
                    )
                    "index" -> finders.add(
                        Gson().fromJson(
                            finderDetail,
                            IndexFinder::class.java
                        )
                    )
                    "child" -> finders.add(
                        Gson().fromJson(
                            finderDetail,
                            ChildFinder::class.java
                        )
                    )
                    "result" -> finders.add(
                        Gson().fromJson(
                            finderDetail,
                            ResultFinder::class.java
                        )
                    )
                }
            }
        } catch (e: Exception) {}
        return finders
    }

    fun composeFinders(
        finders: List<Any>,
        input: AccessibilityNodeInfo,
        nameList: MutableList<AccessibilityNodeInfo>,
        devList: MutableList<AccessibilityNodeInfo>
    ) {
        // Data preparation
        val matchMap = hashMapOf<String, MatchState>()
        // The input is stored as a single-node state under "_origin", so the first finder must
        // name it as its source to have anything to work on.
        matchMap["_origin"] = MatchState(false, input, null)

        // Nodes touched by the finders; all but the input and the results
        // get recycled afterwards.
        val nodeHolder = hashSetOf<AccessibilityNodeInfo>()
        try {
            // Finders run in list order and share matchMap. A search, index or child finder that
            // returns false stops the loop, so no later finder runs, result finders included;
            // result finders themselves never stop it.
            for (finder in finders) {
                if (finder is SearchFinder) {
                    if (applySearchFinder(finder, matchMap, nodeHolder)) {
                        AppLogger.debug("GPA11yFinderComposer", "Search Finder : true")
                    } else {
                        AppLogger.debug("GPA11yFinderComposer", "Search Finder : false")
                        break
                    }
                } else if (finder is IndexFinder) {
                    if (applyIndexFinder(finder, matchMap, nodeHolder)) {
                        AppLogger.debug("GPA11yFinderComposer", "Index Finder : true")
                    } else {
                        AppLogger.debug("GPA11yFinderComposer", "Index Finder : false")
                        break
                    }
                } else if (finder is ChildFinder) {
                    if (applyChildFinder(finder, matchMap, nodeHolder)) {
                        AppLogger.debug("GPA11yFinderComposer", "Child Finder : true")
                    } else {
                        AppLogger.debug("GPA11yFinderComposer", "Child Finder : false")
                        break
                    }
                } else if (finder is ResultFinder) {
                    collectResult(finder, matchMap, nameList, devList)
                }
            }
        } catch (e: Throwable) {
            // Any failure ends the composing; collected nodes are still recycled.
        } finally {
            // The check uses the contents of nameList and devList, so nodes handed to the caller
            // there stay usable and are the caller's to manage.
            for (node in nodeHolder) {
                if (node != input && !devList.contains(node) && !nameList.contains(node)
                ) {
                    try {
                        @Suppress("DEPRECATION")
                        node.recycle()
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Adds the node of the state named by finder.source to nameList when resultType is 1 or to
     * devList when it is 2; any other value, a missing state, a multi-node state or a null node
     * adds nothing.
     */
    private fun collectResult(
        finder: ResultFinder,
        map: HashMap<String, MatchState>,
        nameNode: MutableList<AccessibilityNodeInfo>,
        devNode: MutableList<AccessibilityNodeInfo>
    ) {
        val rState = map[finder.source]
        if (rState != null && !rState.isMultiple) {
            if (rState.node != null) {
                val resultNode = rState.node
                // Note: The items HERE SHOULD NOT RECYCLE!
                if (finder.resultType == 1) {
                    AppLogger.debug("GPA11yFinderComposer", "Result Finder [name]: ${resultNode?.getText()}")
                    nameNode.add(resultNode!!)
                } else if (finder.resultType == 2) {
                    AppLogger.debug("GPA11yFinderComposer", "Result Finder [dev]: ${resultNode?.getText()}")
                    devNode.add(resultNode!!)
                }
            }
        }
    }

    /**
     * Takes child number finder.index of the single node under finder.source and stores it as a
     * single-node state under finder.target. With a parent of 3 children, index 2 picks the last
     * one and index 3 returns false. Both parent and child go into nodeHolder for recycling.
     */
    private fun applyChildFinder(
        finder: ChildFinder,
        map: HashMap<String, MatchState>,
        nodeHolder: HashSet<AccessibilityNodeInfo>
    ): Boolean {
        val paState = map[finder.source]
        if (paState == null || paState.isMultiple || paState.node == null) {
            return false
        }
        val parentNode = paState.node
        if (parentNode!!.getChildCount() > finder.index) {
            val childNode = parentNode.getChild(finder.index)
            map[finder.target] = MatchState(false, childNode, null)
            nodeHolder.add(parentNode)
            nodeHolder.add(childNode)
        } else {
            return false
        }
        return true
    }

    /**
     * Picks one node by position from a multi-node state, as a search produces. If a search found
     * 3 nodes, index 1 stores the second as a single-node state under finder.target, while index 3
     * returns false. Every node of the list goes into nodeHolder, not just the picked one.
     */
    private fun applyIndexFinder(
        finder: IndexFinder,
        map: HashMap<String, MatchState>,
        nodeHolder: HashSet<AccessibilityNodeInfo>
    ): Boolean {
        val caState = map[finder.source]
        if (caState == null || !caState.isMultiple ||
            caState.nodes == null || caState.nodes!!.isEmpty()
        ) {
            return false
        }

        val list = caState.nodes
        if (list!!.size > finder.index) {
            val dNode = list.get(finder.index)
            map[finder.target] = MatchState(false, dNode, null)
            for (node in list) {
                nodeHolder.add(node)
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Needs a single-node state under finder.source and a non-empty class name. On at least one
     * hit the found nodes are stored as a multi-node state under finder.target; with none, the map
     * is left unchanged and false is returned.
     */
    private fun applySearchFinder(
        finder: SearchFinder,
        map: HashMap<String, MatchState>,
        nodeHolder: HashSet<AccessibilityNodeInfo>
    ): Boolean {
        val eaState = map[finder.source]
        if (eaState == null || eaState.isMultiple ||
            eaState.node == null
        ) {
            return false
        }

        val foundNodes = arrayListOf<AccessibilityNodeInfo>()

        val eaNode = eaState.node
        if (finder.className == null || finder.className!!.isEmpty()) {
            return false
        }

        searchNodes(finder.className!!, finder.matchType, finder.limit, eaNode!!, foundNodes, nodeHolder)
        val result = foundNodes.isNotEmpty()
        if (result) {
            map[finder.target] = MatchState(true, null, foundNodes)
        }
        return result
    }

    /**
     * Depth-first walk below node. matchType 1 needs the class name to equal className and 2 only
     * to contain it, so "Text" matches a child of class android.widget.TextView under 2 but not
     * under 1. Any other matchType matches nothing and just walks the tree. A matched child is
     * collected and not descended into; an unmatched one is searched recursively.
     */
    private fun searchNodes(
        className: String,
        matchType: Int,
        limit: Int,
        node: AccessibilityNodeInfo,
        eaList: ArrayList<AccessibilityNodeInfo>,
        nodeHolder: HashSet<AccessibilityNodeInfo>
    ) {
        nodeHolder.add(node)
        if (node.getChildCount() == 0) {
            return
        }

        for (i: Int in 0 until node.getChildCount()) {
            // Only the first 20 children of each node are looked at, and the walk stops once
            // eaList holds limit nodes; a limit of 0 or less finds nothing.
            if (i >= 20 || eaList.size >= limit) {
                break
            }

            // Null children are skipped and not tracked.
            val childNode = node.getChild(i) ?: continue
            nodeHolder.add(childNode)

            var matched: Boolean
            if (matchType == 1) {
                matched = childNode.getClassName().toString() == className
            } else if (matchType == 2) {
                matched = childNode.getClassName().toString().contains(className)
            } else {
                matched = false
            }

            if (matched) {
                eaList.add(childNode)
            } else {
                searchNodes(className, matchType, limit, childNode, eaList, nodeHolder)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "GPA11yFinderComposer"
    }
}
