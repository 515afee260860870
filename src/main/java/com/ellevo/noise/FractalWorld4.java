/*
 * Shows a ridged fractal terrain in a Java 3D window. main seeds ImprovedNoise, then the
 * constructor builds a canvas and SimpleUniverse, places the view and attaches the scene.
 * createSceneGraph adds the terrain, one ambient and two directional lights, a background colour
 * and keyboard navigation, all sharing one large bounding sphere, then compiles the branch. The
 * keyboard behaviour moves the same view platform transform that initialize positions, so
 * navigation starts from that pose.
 */
package com.ellevo.noise;

import com.sun.j3d.utils.applet.MainFrame;
import com.sun.j3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class FractalWorld4 extends Applet
{
    /**
     * Edge length and grid division count, both passed straight to RidgedFractalTerrain.
     */
    private static final float SIDE_LENGTH = 700.0f;
    private static final int DIVISIONS = 350;
    private RidgedFractalTerrain terrain;
    private int ticks = 0;
    
    
    public FractalWorld4( boolean animate )
    {
        initialize();
    }
    
    private void initialize()
    {
        setLayout( new BorderLayout() );
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D canvas3D = new Canvas3D( config );
        add( "Center", canvas3D );
        SimpleUniverse simpleU = new SimpleUniverse( canvas3D );
        
        // Position and rotate the view platform
        TransformGroup viewingPlatformGroup = simpleU.getViewingPlatform().getViewPlatformTransform();
        Transform3D t3d = new Transform3D();
        // Turns the view by -45 degrees about Y (45 * pi/180 = pi/4 radians), then lifts it 100
        // units above the origin.
        t3d.rotY( - 45.0f * ( Math.PI/180.0f ));
        t3d.setTranslation( new Vector3f( 0.0f, 100.0f, 0.0f ) );
        viewingPlatformGroup.setTransform( t3d );
        
        BranchGroup scene = createSceneGraph( simpleU );
        simpleU.addBranchGraph( scene );
        
        // Set up culling distances
        canvas3D.getView().setBackClipDistance( 3000.0 );
        canvas3D.getView().setFrontClipDistance( 1.0 );
    }

    public BranchGroup createSceneGraph( SimpleUniverse su )
    {
        BranchGroup objRoot = new BranchGroup();
        terrain = new RidgedFractalTerrain( SIDE_LENGTH, DIVISIONS );
        objRoot.addChild( terrain );
                
        // One sphere of radius 10000 serves as influencing, application and scheduling bounds, so
        // lights, background and navigation stay active anywhere the viewer moves inside it.
        BoundingSphere bounds = new BoundingSphere();
        bounds.setRadius( 10000.0 );
        
        AmbientLight ambient = new AmbientLight();
        ambient.setColor( new Color3f( 1.0f, 1.0f, 1.0f ) );
        ambient.setInfluencingBounds( bounds );
        objRoot.addChild( ambient );
        
        DirectionalLight directional = new DirectionalLight();
        directional.setDirection( 0.0f, -1.0f, 1.0f );
        // Not too harsh lighting, or we will see it in the shadows
        directional.setColor( new Color3f( 0.5f, 0.5f, 0.5f) );
        directional.setInfluencingBounds( bounds );
        objRoot.addChild( directional );
        
        // A second light from another angle at full intensity, so slopes turned away from the
        // first light are still lit.
        DirectionalLight directional2 = new DirectionalLight();
        directional2.setDirection( 0.4f, -0.6f, -1.0f );
        directional2.setColor( new Color3f( 1.0f, 1.0f , 1.0f ) );
        directional2.setInfluencingBounds( bounds );
        objRoot.addChild( directional2 );
        
        // Set up the background
        Background background = new Background();
        background.setApplicationBounds( bounds );
        background.setColor( 0.53f,0.81f,0.92f );
        objRoot.addChild( background );
        
        // Keyboard navigation of the view
        TransformGroup vpTrans = su.getViewingPlatform().getViewPlatformTransform();
        KeyNavigatorBehavior keyNavBeh = new KeyNavigatorBehavior( vpTrans );
        keyNavBeh.setSchedulingBounds( bounds );
        objRoot.addChild( keyNavBeh );

        // Let Java 3D perform optimization on this scene graph.
        objRoot.compile();
        return objRoot;
    }
    
    public static void main(String[] args)
    {
    		// The seed is fixed and printed, so the noise is seeded the same way on every run
    		// before the terrain is built.
    		long seed = 1098059964617L;
    		ImprovedNoise.reinitialize( seed );
    		System.out.println( "Seed: " + seed );
    		new MainFrame( new FractalWorld4( false ), 800, 400);
    }
}
