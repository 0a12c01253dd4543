package velrerix.client.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A base class for TreeTable nodes.
 */
public class CompoundDataNode extends DefaultMutableTreeNode {
    private Object[] subObjects;
/**
 * Creates a node with an array of objects assigned to it. A single object from
 * the table can be accessed by its index. The first object is the node's user object.
 * @param   objects     - any objects.
 */
public CompoundDataNode(Object[] objects) {
    // objects must hold at least one element. Element 0 becomes the user object, and the array
    // itself is kept without being copied.
    super( objects[0] );
    subObjects = objects;
}
/**
 * Returns a object with a given index, or null if there is none.
 * @return  Object              The object that will be fetched...
 * @param   index               ...from here.
 */
public Object getAccompaniedObject(int index) {
    // Any out-of-range index, negative included, gives null instead of an exception.
    try {
        return subObjects[index];
    }
    catch (Exception e) {
    }
    return null;
}
/**
 * 	Changes an object of this node.
 * @param   object              The object that will replace the old one...
 * @param   index               ...in here.
 */
public void setAccompaniedObject(Object object, int index) {
    // Indices at or past the end are ignored. Replacing index 0 changes the array but not the user
    // object.
    if(index < subObjects.length)
        subObjects[index] = object;
} 
}
