package com.pelsavio.android.base.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A node met in a breadth-first walk of the window tree, with its depth (the start node is 1).
 */
public class DepthNode {
    private final AccessibilityNodeInfo node;
    private final int depth;

    public DepthNode(AccessibilityNodeInfo node, int depth) {
        this.node = node;
        this.depth = depth;
    }

    public AccessibilityNodeInfo getNode() {
        return node;
    }

    public int getDepth() {
        return depth;
    }
}
