/*
 * Holds one value of type T and a mutable list of child nodes; trees are built by linking nodes
 * with addChild, and getChildren hands out the live list, so changes made through it alter the
 * node.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of an n-ary tree: its data and its children.
 */
public class Node<T>
{
    private T m_data;
    private List<Node<T>> m_children = new ArrayList<Node<T>>();

    public Node()
    {
    }

    public Node(T data)
    {
        m_data = data;
    }

    public T getData()
    {
        return m_data;
    }

    public void setData(T data)
    {
        m_data = data;
    }

    public List<Node<T>> getChildren()
    {
        return m_children;
    }

    public void addChild(Node<T> child)
    {
        m_children.add(child);
    }
}
