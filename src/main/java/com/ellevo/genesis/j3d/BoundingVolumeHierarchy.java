package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

/**
 * A bounding volume hierarchy for dynamic collisions.<br><br>
 * Each leaf of the bounding volume hierarchy (BVH) corresponds
 * with a particle.<br><br>
 * 
 * A BVH visualization/debugger has been built into the BVH.<br><br> 
 *
 */

class BoundingVolumeHierarchy
{
    /* 
     * This class works very hard to minimize the number of java object creations.
     * References to state variables are kept to minimize repeated allocations occurring
     * inside the functions of this class.  
     * 
     * The general guiding principle is that classes should never instantiate objects for 
     * their own internal use if at all possible, i.e. a class should only instantiate objects 
     * when: 1) the object will be used outside the class 2) or it is a state variable 
     * that can be reused during the lifetime of the class
     * 
     */ 
    
    private boolean debugging;
    private boolean validating = true;
    private boolean deepDebugging = false;
    
    private BranchGroup sceneGraph;
    
    /**
     * Maps each particle to its leaf node. A node enters this map when it is checked out for a
     * particle and leaves it when it is checked in.
     */
    private HashMap leaves;
    /**
     * Scratch points reused by getVolume(BoundingBox). Their contents are only meaningful inside
     * that call.
     */
    private Point3d lower = new Point3d();
    private Point3d upper = new Point3d();
    /**
     * May point below the real top of the tree after add wraps the old root in a new parent, so
     * read it through getRoot, which climbs to the current top.
     */
    private BVHNode root;
    /**
     * Set by bestSibling to the parent of the chosen sibling, or null when the sibling is the root
     * or the tree is empty. The next add(BVHNode, BVHNode) reads it, so no other bestSibling call
     * may run in between.
     */
    private BVHNode siblingParent;

    private BoundingBox temporaryBounds;
    
    protected BoundingVolumeHierarchy()
    {
        // no operation
    }

    /**
     * Checks that every registered leaf climbs to the stored root. It compares against the field,
     * not getRoot, so the field must already be refreshed; isValidTopDown does that and runs
     * first.
     */
    private boolean isValidDownUp()
    {
        Collection c = getLeaves().values();
        Iterator i = c.iterator();
        BVHNode aNode, ultimate;
        boolean answer = true;
        
        while(i.hasNext())
        {
            aNode = (BVHNode) i.next();            
            ultimate = aNode.getUltimateParent();
            if (ultimate != root)
            {
                boolean debug = true;
                answer = false;
                System.out.println("BVH failed bottoms up validation.");
            }
        }
        
        return answer;
    }
    
    /**
     * Checks that the number of leaves in the map equals the number reachable from the root. An
     * empty tree passes only with an empty map.
     */
    private boolean isValidTopDown()
    {
        int count = getLeaves().size();
        int reachable;
        BVHNode root;
        boolean answer;
        
        root = getRoot();
        if (root == null)
        {
            reachable = 0;
        }
        else
        {
            if (root.isLeaf())
            {
                reachable = 1; // the root itself is the only leaf
            }
            else
            {
                reachable = root.getNumberOfLeaves();
            }
        }

        answer = (count == reachable);
        if (!answer)
        {
            System.out.println("BVH failed top down validation.");        
        }        
       
        return answer;
    }
    
    /**
     * Links a checked-out leaf beside the sibling chosen by bestSibling, using the siblingParent
     * from that same search.
     */
    private void add(BVHNode aLeaf, BVHNode aSibling)
    {        
        if ((aSibling == null) && (siblingParent == null))
        {
            setRoot(aLeaf);
        }
        else
        if ((aSibling == null) && (siblingParent != null))
        {
            // fill the empty child slot of the sibling parent
            siblingParent.replaceChild(null, aLeaf);
            aLeaf.setParent(siblingParent);
            siblingParent.recalculateBounds();       
        }
        else
        {
            // Otherwise a new internal node takes the sibling's place, holding the leaf on the
            // left and the sibling on the right. When siblingParent is null the sibling was the
            // root, and getRoot later finds the new node by climbing from it.
            BVHNode newParent;
            newParent = checkOutNode();

            if (siblingParent != null)
            {
                siblingParent.replaceChild(aSibling, newParent);
            }

            if (aSibling != null)
            {
                aSibling.setParent(newParent);
            }
            aLeaf.setParent(newParent);

            newParent.setLeft(aLeaf);
            newParent.setRight(aSibling);                        
            
            newParent.recalculateBounds();
            
        }
    }
    
    protected void add(Particle aParticle)
    {        
        // debugging purposes
        if (isDeepDebugging())
        {
            System.out.println("Adding particle: " + aParticle.getIndice());
        }

        if (isDeepDebugging())
        {
            System.out.println("Before adding: " + getRoot());
        }        
        // The leaf is put in the map at checkout, before the search, so validation already counts
        // it.
        BVHNode aLeaf = checkOutNode(aParticle);
        // This also sets siblingParent, which the add below depends on.
        BVHNode sibling = bestSibling(aLeaf);        
        if (isDeepDebugging())
        {
            System.out.println("Best sibling for leaf: " + aLeaf + " is: " + sibling);
            System.out.println("Sibling parent: " + siblingParent);            
        }

        add(aLeaf, sibling);
        
        if (isDeepDebugging())
        {
            System.out.println("After adding: " + getRoot());
        }        
        
        if (isValidating())
        {                        
            // The top-down check runs first because it refreshes the root field that the bottom-up
            // check compares against.
            if (!isValidTopDown()) {boolean debug = true;}
            if (!isValidDownUp()) {boolean debug = true;}
        }
        
    }
    
    /**
     * Branch-and-bound search for the best sibling. A candidate's cost is its union volume with
     * the leaf plus the growth of every ancestor on the path, and the root is the first candidate.
     * Example: root volume 8 and root with leaf 10 give a best cost of 10 and an expansion of 2. A
     * left child of 3 growing to 5 costs 2+5=7 and wins, while a right child of 4 growing to 9
     * costs 11. The search then descends left, and the expansion becomes 2+(5-3)=4.
     */
    private BVHNode bestSibling(BVHNode aLeaf)
    {
        BVHNode result, workNode;
        double ancestorExpansion;
        double bestCost, workingVolume;
        BVHNode left, right;
        double leftVolumeWithLeaf, rightVolumeWithLeaf, leftVolume, rightVolume;
        boolean done;
        
        result = getRoot();
        siblingParent = null;
        
        if (result == null)
        {
            return null;
        }
        
        workingVolume = getVolume(aLeaf, getRoot());
        bestCost = workingVolume;
        ancestorExpansion = 0;
        
        workNode = getRoot();
        done = false;
        while ((workNode != null) && (!workNode.isLeaf()) && (!workNode.isTerminal()) && (!done))
        {
            // accumulate the expansion of the ancestors along the search path
            ancestorExpansion += (workingVolume - workNode.getVolume());
            
            if (ancestorExpansion >= bestCost)
            {
                // guaranteed not to find anything better deep in this part of the tree
                done = true;
            }
            else
            {
                left = workNode.getLeft();            
                leftVolumeWithLeaf = getVolume(aLeaf, left);            
                leftVolume = 0;
                if (left != null)
                {
                    leftVolume = left.getVolume();
                }

                right = workNode.getRight();
                rightVolumeWithLeaf = getVolume(aLeaf, right);
                rightVolume = 0;
                if (right != null)
                {
                    rightVolume = right.getVolume();
                }

                /* 
                 * The left subtree and the right subtree are required to fit inside of 
                 * *this* node... so the lined up, i.e. ancestors plus child, expansion 
                 * volumes can now be compared.
                 */ 
                {
                    // With <= a tie goes to the later child, so the right one is kept. A null
                    // child means an empty slot; its cost is the leaf's own volume, and add then
                    // fills that slot.
                    if ((ancestorExpansion + leftVolumeWithLeaf) <= bestCost)
                    {
                        // the sibling parent is being set here by reference
                        siblingParent = workNode;
                        result = left;
                        bestCost = (ancestorExpansion + leftVolumeWithLeaf);
                    }

                    if ((ancestorExpansion + rightVolumeWithLeaf) <= bestCost)
                    {
                        // the sibling parent is being set here by reference                
                        siblingParent = workNode;
                        result = right;
                        bestCost = (ancestorExpansion + rightVolumeWithLeaf);
                    }                    
                }
                        
                // A greedy search takes the deepest search path with the 
                // least expansion cost of an ancestor when augmented with a leaf                                            
                if ((leftVolumeWithLeaf - leftVolume) <= (rightVolumeWithLeaf - rightVolume))
                {
                    // Equal growth descends to the left.
                    workingVolume = leftVolumeWithLeaf;
                    workNode = left;
                }
                else
                {
                    workingVolume = rightVolumeWithLeaf;
                    workNode = right;                
                }
                
            }
        }
        
        return result;        
    }
    
    /**
     * Returns a node to the pool and unregisters it as root or leaf. A parent left with no
     * children is returned the same way, which can cascade up the tree.
     */
    private void checkInNode(BVHNode aNode)
    {
        
        if (aNode.isRoot())
        {
            if (aNode != root)
            {
                boolean debug = true;
            }
            setRoot(null);
        }
        
        if (aNode.isLeaf())
        {
            BVHNode test;
            test = (BVHNode) getLeaves().remove(aNode.getParticle());
            if (test != aNode)
            {
                System.out.println("Error checking in BVHNode in " + getClass());
            }
        }
        
        if (isDebugging())
        {
            // remove the debug shape from the scenegraph
            // before the node is checked in
            sceneGraph.removeChild((BranchGroup) aNode.getDebugShape().getUserData());
        }

        // The parent is read before the node goes back to the pool.
        BVHNode parent = aNode.getParent();
        BVHNode.checkIn(aNode);
        if (parent != null)
        {
            if (parent.isChildless())
            {
                checkInNode(parent);
            }
        }

    }
    
    private BVHNode checkOutNode()
    {
        BVHNode aNode;
        
        aNode = BVHNode.checkOut();

        // must set the debugging state first
        aNode.setDebugging(isDebugging());
        // Does nothing unless debugging is on.
        addDebugShape(aNode);
        
        return aNode;
        
    }
    
    private BVHNode checkOutNode(Particle aParticle)
    {
        BVHNode aNode;
        
        aNode = BVHNode.checkOut(aParticle);

        // add the BVHNode to the leaves
        getLeaves().put(aParticle, aNode);

        // must set the debugging state first
        aNode.setDebugging(isDebugging());
        addDebugShape(aNode);
        
        return aNode;        
    }
    
    private void addDebugShape(BVHNode aNode)
    {
        Shape3D shape;
        BranchGroup bg;
        
        if (isDebugging())
        {
            shape = aNode.getDebugShape();
            // The group is kept in the shape's user data, so a reused node attaches the same group
            // and checkInNode can find it to detach it.
            bg = (BranchGroup) shape.getUserData();
            if (bg == null)
            {
                bg = new BranchGroup();  
                // allow the debug shape to be detached later
                bg.setCapability(BranchGroup.ALLOW_DETACH);
                
                bg.addChild(shape);
                shape.setUserData(bg);
            }
            sceneGraph.addChild(bg);
        }
    }
    
    private BVHNode getLeaf(Particle aParticle)
    {
        BVHNode leaf;
        
        leaf = (BVHNode) getLeaves().get(aParticle);
        
        return leaf;
        
    }
    
    private HashMap getLeaves()
    {
        if (leaves == null)
        {
            leaves = new HashMap();
        }
        return leaves;
    }
    
    private BVHNode getRoot()
    {
        if (root != null)
        {
            while(!root.isRoot())
            {
                root = root.getParent();
            }
        }
        return root;
    }        
    
    /**
     * One box shared by every two-node getVolume call and overwritten each time, so it must not be
     * held across calls.
     */
    private BoundingBox getTemporaryBounds()
    {
        if (temporaryBounds == null)
        {
            temporaryBounds = new BoundingBox();
        }
        return temporaryBounds;
    }
    
    /**
     * Product of the three extents. For example, lower (0,0,0) and upper (2,3,4) give 24, and a
     * box that is flat along any axis gives 0.
     */
    private double getVolume(BoundingBox bb)
    {
        double v = 0;
        
        bb.getUpper(upper);
        bb.getLower(lower);
        
        v = 
            (upper.x - lower.x) *
            (upper.y - lower.y) *
            (upper.z - lower.z);
        
        return v;
        
    }
    
    /**
     * Volume of the box enclosing both nodes. A null node adds nothing, so two nulls give 0 and
     * one null gives the other node's own volume.
     */
    private double getVolume(BVHNode aFirstNode, BVHNode aSecondNode)
    {
        double answer = 0;

        if ((aFirstNode == null) && (aSecondNode == null))
        {
            answer = 0;
        }
        else
        if ((aFirstNode != null) && (aSecondNode == null))
        {
            answer = aFirstNode.getVolume();            
        }
        else
        if ((aFirstNode == null) && (aSecondNode != null))
        {
            answer = aSecondNode.getVolume();           
        }
        else
        {
            BoundingBox bb;

            // obtain a temporary bounding box
            bb = getTemporaryBounds();
            bb.set(aFirstNode.getBounds());
            bb.combine(aSecondNode.getBounds());
            answer = getVolume(bb);
        }
        
        return answer;
    }
    
    protected boolean isDebugging()
    {
        return debugging;
    }
    
    /**
     * The particle must have been added, because getLeaf yields null for an unknown particle.
     */
    protected void remove(Particle aParticle)
    {
        if (isDeepDebugging())
        {
            System.out.println("Removing particle: " + aParticle.getIndice());
        }

        // debugging purposes
        if (isDeepDebugging())
        {
            System.out.println("Before removing: " + getRoot());
        }
        
        removeLeaf(aParticle);

        // debugging purposes
        if (isDeepDebugging())
        {
            System.out.println("After removing: " + getRoot());
        }

        if (isValidating())
        {
            if (!isValidTopDown()) {boolean debug = true;}
            if (!isValidDownUp()) {boolean debug = true;}
        }
        
    }
    private void removeLeaf(Particle aParticle)
    {
        BVHNode leaf;
        
        leaf = getLeaf(aParticle);
        
        // The parent is read before the leaf goes back to the pool.
        BVHNode parent = leaf.getParent();
        checkInNode(leaf);
        
        if (parent != null)
        {
            parent.recalculateBounds();
        }
        
    }
    
    /**
     * Needs a non-null group. Java 3D only accepts capability bits before the group is live or
     * compiled, and these bits allow debug groups to be added and detached later.
     */
    protected void setDebugging(boolean aBoolean, BranchGroup aBranchGroup)
    {
        debugging = aBoolean;
        sceneGraph = aBranchGroup;
        sceneGraph.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);    
        sceneGraph.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        
    }

    /**
     * The empty branch only gives a place to stop when the root is cleared while leaves remain; it
     * changes nothing.
     */
    private void setRoot(BVHNode aRoot)
    {
        int count = getLeaves().size();
        if ((aRoot == null) & (count > 0))
        {
            boolean debug = true;
        }
        root = aRoot;
    }

    /**
     * Adds to the front of aList every particle whose leaf overlaps this particle's leaf,
     * excluding the particle itself. Existing entries in aList are kept, and the particle must
     * have been added.
     */
    protected void getCollisions(Particle aParticle, LinkedList aList)
    {
        
        BVHNode aLeaf;
        BVHNode aRoot;
        
        aLeaf = getLeaf(aParticle);
        aRoot = getRoot();
        
        getCollisions(aLeaf, aRoot, aList);
        
    }
    
    private void getCollisions(BVHNode aLeaf, BVHNode aNode, LinkedList aList)
    {
        // Any subtree the leaf does not overlap is skipped whole.
        if (!aLeaf.overlaps(aNode))
        {
            return;
        }
        
        if (aLeaf.isLeaf() && aNode.isLeaf()) 
        {
            // A leaf always overlaps itself, so it is excluded here.
            if (aLeaf != aNode)
            {
                aList.addFirst(aNode.getParticle());
            }
        }
        else
        {
            BVHNode left, right;

            left = aNode.getLeft();
            if (left != null)
            {
                getCollisions(aLeaf, left, aList);
            }
            
            right = aNode.getRight();
            if (right != null)
            {
                getCollisions(aLeaf, right, aList);
            }
            
        }
    }

    /**
     * Requests an internal BVHNode leaf to update its
     * bounds and then initiates an upstream request
     * to the root to recalculate any changed bounds.
     * 
     * @param aParticle
     */
    protected void update(Particle aParticle)
    {
        // Only the bounds change here; the leaf keeps its place in the tree.
        BVHNode aLeaf = getLeaf(aParticle);
        aLeaf.setBounds(aParticle);
        aLeaf.recalculateBounds();
        
        if (isValidating())
        {
            if (!isValidTopDown()) {boolean debug = true;}
            if (!isValidDownUp()) {boolean debug = true;}
        }
    }

    protected boolean isDeepDebugging()
    {
        return deepDebugging;
    }

    protected void setDeepDebugging(boolean deepDebugging)
    {
        this.deepDebugging = deepDebugging;
    }

    protected void setValidating(boolean validating)
    {
        this.validating = validating;
    }
    protected boolean isValidating()
    {
        return validating;
    }
}
