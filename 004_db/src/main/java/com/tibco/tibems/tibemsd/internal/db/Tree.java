/*
 * Holds a tree from a single root and flattens it into a list in depth-first pre-order.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.ArrayList;
import java.util.List;

public class Tree<T>
{
    private Node<T> m_rootElement;

    public Node<T> getRootElement()
    {
        return m_rootElement;
    }
   
    public void setRootElement(Node<T> rootElement) 
    { 
        this.m_rootElement = rootElement; 
    }

    /**
     * A null root throws; with root A whose children are B (child C) and D, the list is A, B, C,
     * D.
     */
    public List<Node<T>> convertTreeToList() throws EMSDataStoreException
    {
        if (m_rootElement == null)
        {
            String msg = "root element cannot be null";
            throw new EMSDataStoreException(msg);
        }

        List<Node<T>> nodeList = new ArrayList<Node<T>>();
        buildList(m_rootElement, nodeList);

        return nodeList;
    }
    
    private void buildList(Node<T> currentElement, List<Node<T>> nodeList)
    {
        // Null child entries are skipped rather than added.
        if (null != currentElement)
        {
            nodeList.add(currentElement);

            for (Node<T> element : currentElement.getChildren())
            {
                buildList(element, nodeList);
            }
        }
    }
 
}
