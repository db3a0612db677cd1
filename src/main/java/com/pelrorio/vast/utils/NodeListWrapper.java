/*
 * Adapts a NodeList to Iterable by index; each iterator keeps its own position, and remove is
 * refused because NodeList has no removal.
 */
package com.pelrorio.vast.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lets a for-each loop walk a DOM NodeList.
 */
public class NodeListWrapper implements Iterable<Node> {
    private final NodeList list;

    public NodeListWrapper(NodeList list) {
        this.list = list;
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<Node>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // getLength is read on every check, so the bound follows the list's current
                // length.
                return index < list.getLength();
            }

            @Override
            public Node next() {
                // Past the end, next throws as the Iterator contract requires, instead of
                // returning item's null.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return list.item(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
