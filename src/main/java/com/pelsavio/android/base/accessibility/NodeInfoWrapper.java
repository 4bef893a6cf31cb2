package com.pelsavio.android.base.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/** The name some handlers use for {@link DepthNode}. */
public class NodeInfoWrapper extends DepthNode {
    public NodeInfoWrapper(AccessibilityNodeInfo node, int depth) {
        super(node, depth);
    }
}
