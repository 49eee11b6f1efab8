/*
 * Pairs a TreeNode with its level. The start and end fields stay 0 until a caller sets them.
 */
package com.dorvino.neptu.filemodel;

public class NodeHolder {
    public TreeNode node;

    public int level;

    public int start;

    public int end;

    public NodeHolder(int level, TreeNode node) {
        this.level = level;
        this.node = node;
    }
}
