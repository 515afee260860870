package com.ellevo.genesis.j3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

/**
 * <p>
 * Visual shape for BVHNode.
 *
 * A shape for BVHNode representing the the bounds of the BVHNode and capable of
 * being attached to a branch group.
 *
 * This shape is not registered with the BVHNode from which it was created and
 * thus will not be notified of bounding box updates.  It must be
 * specifically maintained and removed by the application if it is no
 * longer required.
 *
 */
class BVHNodeShape extends Shape3D implements GeometryUpdater {
	/**
	 * Six quad faces times four corners times three doubles gives 72 values. The QuadArray reads
	 * this array by reference, so it must stay the same object and length for the life of the
	 * shape.
	 */
	private double coordinates[];
	private Point3d lower = new Point3d(), upper = new Point3d();
	private BoundingBox bounds;
	
	/**
	 * Construct a BoundingBox shape with zero size bounds. 
	 */
	protected BVHNodeShape() {
		this( new BoundingBox() );
	}
	
	/**
	 * Construct a BoundingBox shape from the given bounds
	 * 
	 * @param bb BoundingBox representing bounds to show
	 */
	protected BVHNodeShape( BoundingBox bb ) {
		 // This is allocated before createGeometry, which fills it and hands it to the QuadArray.
		 coordinates = new double[72];
		 
		 createGeometry( bb );
		 createAppearance();
		 
		 // Allow reading and replacing the geometry
		 setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		 setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	}

	/**
	 * Construct a BoundingBox from a BVHNode
	 * 
	 * @param aNode BVHNode to construct a BoundingBox shape from
	 */
	protected BVHNodeShape( final BVHNode aNode ) {
		// The node's bounds are read only here, so later changes reach the shape only through
		// update().
		this( aNode.getBounds() );
	}
	
	// Line and polygon color and style
	private void createAppearance() {
		Appearance appearance = new Appearance();
				
		// Anti-aliased lines look nicer
		LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, true);
		appearance.setLineAttributes(la);
				
		// draw lines only
		PolygonAttributes pa = new PolygonAttributes();
		pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		// Without CULL_NONE, faces turned away from the viewer would not be drawn and their edges
		// would drop out of the outline.
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		appearance.setPolygonAttributes(pa);
				
		// Vertex colors are used since ColoringAttributes color is ignored 
		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel( ColoringAttributes.NICEST );
		appearance.setColoringAttributes(ca);  
		
		setAppearance(appearance);
	}
	
	// The geometry for the bounding box is a set of quads drawn as lines,
	// with coordinates held by reference so they can be updated in place.

	private void createGeometry( final BoundingBox bb ) {
		 // There are 24 vertices: four for each of the six faces written by updateCoordinates.
		 QuadArray geometry = new QuadArray(24, getVertexFormat());
		 
		 // This is needed so that updateData may rewrite the referenced coordinates while the
		 // shape is live.
		 geometry.setCapability(QuadArray.ALLOW_REF_DATA_WRITE);
		 
		 // Transform coordinates from BoundingBox to quads
		 updateCoordinates( bb );
		 // With BY_REFERENCE the geometry uses this array itself, so later writes by
		 // updateCoordinates change what is drawn without another setCoordRefDouble.
		 geometry.setCoordRefDouble( coordinates );
		 
		 // Every vertex is colored cyan
		 float colors[] = new float[72];
		 // Three floats per vertex match COLOR_3, for all 24 vertices.
		 for( int ci=0; ci<72; ci+=3 ) {
			 colors[ci+0] = 0f; // R
			 colors[ci+1] = 1f; // G
			 colors[ci+2] = 1f; // B
		 }

		 
		 geometry.setColorRefFloat(colors);
		 
		 setGeometry(geometry);
	}
	
	private int getVertexFormat() {
		return QuadArray.COORDINATES | QuadArray.COLOR_3 | QuadArray.BY_REFERENCE;
	}
	
	/**
	 * Writes the 24 corners face by face, and i ends at exactly 72. Each face lists its corners in
	 * loop order, so its four edges form a closed outline.
	 */
	protected void updateCoordinates( final BoundingBox bb ) {
		// The corners are read into the reused point fields, so an update allocates nothing.
		bb.getUpper( upper );
		bb.getLower( lower );

		int i = 0;
		
		// -z face
 		coordinates[i++] = lower.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = lower.z;
 		
 		// +y face
 		coordinates[i++] = lower.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = upper.z;
 		
 		// -x face
 		coordinates[i++] = lower.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = upper.z;
 		
 		// +x face
 		coordinates[i++] = upper.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = lower.z;
 		
 		// +z face
 		coordinates[i++] = upper.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = upper.y;
		coordinates[i++] = upper.z;
 		
 		// -y face
 		coordinates[i++] = lower.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = upper.z;
 		coordinates[i++] = upper.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = lower.z;
 		coordinates[i++] = lower.x;
		coordinates[i++] = lower.y;
		coordinates[i++] = lower.z;
	}
	
	/**
	 * bb is stored as given, not copied. It must be set before updateData runs, because the
	 * callback reads bounds.
	 */
	protected void update( final BoundingBox bb ) {
		bounds = bb;
		
		QuadArray qa = (QuadArray)getGeometry();
		qa.updateData( this );
	}

	/**
	 * Client application should not call this
	 */
	@Override
	public void updateData(Geometry geometry) {
		// This is reached through update(), which sets bounds first. Before the first update(),
		// bounds is null.
		updateCoordinates( bounds );
	}
}
