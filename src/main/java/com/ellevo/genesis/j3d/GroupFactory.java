package com.ellevo.genesis.j3d;

import com.ellevo.genesis.Genesis;

import java.util.Enumeration;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Utility class for creating groups of shapes.
 */
public abstract class GroupFactory extends NodeFactory {

	  public GroupFactory() {
	    // Radius 1 with no variance, grey color with a 0.3 variance.
	    this(1.0f, 0.0f, new Color3f(0.6f, 0.6f, 0.6f), new Color3f(0.3f, 0.3f, 0.3f));
	  }

	  public GroupFactory(float aRadius) {
	    // The radius variance is proportional to the radius through Genesis.VARIANCE.
	    this(aRadius, aRadius * Genesis.VARIANCE);
	  }

	  public GroupFactory(float aRadius, float aRadiusVariance) {
	    this(aRadius, aRadiusVariance, new Color3f(0.6f, 0.6f, 0.6f), new Color3f(0.3f, 0.3f, 0.3f));
	  }

	  public GroupFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance) {
	    super(aRadius, aRadiusVariance, aColor, aColorVariance);
	  }

	  /**
	   * Creates a group with a varying radius, adds cubic collision bounds
	   * of that radius if needed, and wraps it in a debug visual when
	   * debugging.
	   * @return created <code> Node </code>
	   */
	  public Node create() {
	    // Drawn once so the group and its collision box share the same radius.
	    float r = getVaryingRadius();
	    Group aGroup = createGroupBasic(r);
	    if (needsCollisionBounds(aGroup)) {
	      // Cube of side 2r centred on the group's local origin; r = 0.5 gives corners at (-0.5,
	      // -0.5, -0.5) and (0.5, 0.5, 0.5).
	      BoundingBox bb = new BoundingBox(
	          new Point3d(-r, -r, -r), new Point3d(r, r, r));
	      aGroup.setCollisionBounds(bb);
	    }
	    Node aNode = aGroup;
	    if (isDebugging()) {
	      // When debugging, the returned node is the debug visual, not the group, so callers must
	      // not assume a Group.
	      aNode = getDebugVisual(aGroup);
	    }
	    return aNode;
	  }

	  /**
	   * Creates the group to be used by the Factory. Collision bounds will
	   * be added in <code> create() </code> if necessary.
	   * @param aRadius the varying radius of the group.
	   */
	  public abstract Group createGroupBasic(float aRadius);

	  /**
	   * Sets a particular capability on the given node and, recursively, on
	   * all its descendants that are groups. Non-group nodes are left
	   * untouched.
	   * @param aNode the node
	   * @param aCapability the capability
	   */
	  protected void setGroupCapabilityRecursive(Node aNode, int aCapability) {
	    if (aNode instanceof Group) {
	      Group g = (Group) aNode;
	      // The capability is set on the group before descending into its children.
	      g.setCapability(aCapability);
	      Enumeration children = g.getAllChildren();
	      while (children.hasMoreElements()) {
	        Node node = (Node) children.nextElement();
	        setGroupCapabilityRecursive(node, aCapability);
	      }
	    }
	  }
}
