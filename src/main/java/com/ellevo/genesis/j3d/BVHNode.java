package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

/**
 * A node of a BoundingVolumeHierarchy: a leaf holds a particle and the world-space box around
 * its collision box, an internal node the union of its children's boxes. Nodes are pooled, so
 * checked-in nodes are reused by later check-outs.
 */
class BVHNode
{
    // pool of nodes available for reuse
    private static LinkedList pool = new LinkedList();

    private BVHNode parent;
    private BVHNode left;
    private BVHNode right;
    private Particle particle;
    private BoundingBox bounds = new BoundingBox(new Point3d(), new Point3d());
    private boolean debugging;
    private BVHNodeShape debugShape;
    /**
     * Scratch objects reused by every bounds calculation.
     */
    private Transform3D localToWorld = new Transform3D();
    private Point3d lower = new Point3d(), upper = new Point3d();
    private Point3d otherLower = new Point3d(), otherUpper = new Point3d();

    private BVHNode()
    {
    }

    /**
     * An empty internal node, from the pool when it holds one.
     */
    protected static BVHNode checkOut()
    {
        if (pool.isEmpty())
        {
            return new BVHNode();
        }
        return (BVHNode) pool.removeFirst();
    }

    /**
     * A leaf for the particle, with its bounds already set.
     */
    protected static BVHNode checkOut(Particle aParticle)
    {
        BVHNode aNode = checkOut();
        aNode.particle = aParticle;
        aNode.setBounds(aParticle);
        return aNode;
    }

    /**
     * Unlinks the node from its parent, clears it and keeps it for reuse.
     */
    protected static void checkIn(BVHNode aNode)
    {
        if (aNode.parent != null)
        {
            aNode.parent.replaceChild(aNode, null);
        }
        aNode.parent = null;
        aNode.left = null;
        aNode.right = null;
        aNode.particle = null;
        pool.addLast(aNode);
    }

    protected BoundingBox getBounds()
    {
        return bounds;
    }

    /**
     * The shape showing this node's bounds, made on first use.
     */
    protected BVHNodeShape getDebugShape()
    {
        if (debugShape == null)
        {
            debugShape = new BVHNodeShape(this);
        }
        return debugShape;
    }

    protected BVHNode getLeft()
    {
        return left;
    }

    protected int getNumberOfLeaves()
    {
        if (isLeaf())
        {
            return 1;
        }
        return (left == null ? 0 : left.getNumberOfLeaves()) + (right == null ? 0 : right.getNumberOfLeaves());
    }

    protected BVHNode getParent()
    {
        return parent;
    }

    protected Particle getParticle()
    {
        return particle;
    }

    protected BVHNode getRight()
    {
        return right;
    }

    /**
     * The top of the tree this node is in.
     */
    protected BVHNode getUltimateParent()
    {
        BVHNode aNode = this;
        while (aNode.parent != null)
        {
            aNode = aNode.parent;
        }
        return aNode;
    }

    /**
     * Product of the three extents of the bounds.
     */
    protected double getVolume()
    {
        bounds.getLower(lower);
        bounds.getUpper(upper);
        return (upper.x - lower.x) * (upper.y - lower.y) * (upper.z - lower.z);
    }

    protected boolean isChildless()
    {
        return left == null && right == null;
    }

    protected boolean isLeaf()
    {
        return particle != null;
    }

    protected boolean isRoot()
    {
        return parent == null;
    }

    /**
     * A node below which nothing can be found: a leaf, or an internal node with no children.
     */
    protected boolean isTerminal()
    {
        return isLeaf() || isChildless();
    }

    /**
     * Whether the two boxes overlap; touching boxes do, and so does a box with itself.
     */
    protected boolean overlaps(BVHNode aNode)
    {
        bounds.getLower(lower);
        bounds.getUpper(upper);
        aNode.bounds.getLower(otherLower);
        aNode.bounds.getUpper(otherUpper);
        return lower.x <= otherUpper.x && otherLower.x <= upper.x
            && lower.y <= otherUpper.y && otherLower.y <= upper.y
            && lower.z <= otherUpper.z && otherLower.z <= upper.z;
    }

    /**
     * An internal node takes the union of its children's bounds; then the parents up to the root
     * recalculate theirs.
     */
    protected void recalculateBounds()
    {
        if (!isLeaf() && !isChildless())
        {
            bounds.set(left != null ? left.bounds : right.bounds);
            if (left != null && right != null)
            {
                bounds.combine(right.bounds);
            }
            updateDebugShape();
        }
        if (parent != null)
        {
            parent.recalculateBounds();
        }
    }

    /**
     * Puts the new child in the place of the old one, which may be an empty slot, and makes this
     * node its parent.
     */
    protected void replaceChild(BVHNode anOldChild, BVHNode aNewChild)
    {
        if (left == anOldChild)
        {
            left = aNewChild;
        }
        else if (right == anOldChild)
        {
            right = aNewChild;
        }
        if (aNewChild != null)
        {
            aNewChild.parent = this;
        }
    }

    /**
     * The world-space box around the particle's collision box.
     */
    protected void setBounds(Particle aParticle)
    {
        J3DParticleSystem system = (J3DParticleSystem) aParticle.getEmitter().getParticleSystem();
        Node aNode = system.getNode(aParticle);
        BoundingBox box = (BoundingBox) (aNode instanceof Group ? ((Group) aNode).getCollisionBounds()
            : ((Shape3D) aNode).getCollisionBounds());
        system.getParticleLocalToWorld(localToWorld, aParticle);
        bounds.transform(box, localToWorld);
        updateDebugShape();
    }

    protected void setDebugging(boolean aBoolean)
    {
        debugging = aBoolean;
        updateDebugShape();
    }

    protected void setLeft(BVHNode aNode)
    {
        left = aNode;
    }

    protected void setParent(BVHNode aNode)
    {
        parent = aNode;
    }

    protected void setRight(BVHNode aNode)
    {
        right = aNode;
    }

    private void updateDebugShape()
    {
        if (debugging)
        {
            getDebugShape().update(bounds);
        }
    }
}
