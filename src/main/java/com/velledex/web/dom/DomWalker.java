package com.velledex.web.dom;

import org.w3c.dom.Node;

/**
 * Callbacks that steer walkDom. Each return value decides whether the walk moves to that node.
 */
public interface DomWalker
{
    /** Called for each node in the tree */
    public boolean match(Node node);
    /** Descend into a child*/
    public boolean visitChild(Node child);
    /** Iterate to a sibling*/
    public boolean visitSibling(Node sibling);
    /** Process a parent. Visited after all children have been visited */
    public boolean visitParent(Node parent);

}
