package com.pelrorio.vast;

import org.w3c.dom.Node;

/**
 * One Extension element of an inline ad: its type attribute and the element itself, which the
 * module that knows the type reads.
 */
public class VASTExtension {
    public final String type;
    public final Node node;

    public VASTExtension(Node node) {
        Node type = node.getAttributes().getNamedItem("type");
        this.type = type != null ? type.getNodeValue() : null;
        this.node = node;
    }
}
