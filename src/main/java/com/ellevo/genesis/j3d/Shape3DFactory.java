package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ColorFactory;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Base for factories that emit Shape3D nodes. Subclasses build the geometry in createShapeBasic,
 * and create adds collision bounds, transparency and the optional debug visual on top of it.
 */
public abstract class Shape3DFactory extends NodeFactory {

    private Color3f initialEmissiveColor;
    private ColorFactory emissiveColorFactory;
    private Color3f initialEmissiveColorVariance;
    private float initialTransparency;
    private float initialTransparencyVariance;

    /**
     *  Default constructor.
     */

    public Shape3DFactory() {
        // Defaults are radius 1 with no size variance, and a grey of 0.6 per channel varying by up
        // to 0.3.
        this (
                1,
                0,
                new Color3f(0.6f, 0.6f, 0.6f),
                new Color3f(0.3f, 0.3f, 0.3f)
            );
    }

    /**
     *  Constructs a factory by size
     * @param aRadius  of emitted shapes.
     * @param aRadiusVariance +- random variance in emitted shape size.
     */

    public Shape3DFactory(float aRadius, float aRadiusVariance) {
        this (
                aRadius,
                aRadiusVariance,
                new Color3f(0.6f, 0.6f, 0.6f),
                new Color3f(0.3f, 0.3f, 0.3f)
            );
    }

    /**
     * Constructs a factory by size and color
     * @param aRadius  of emitted shapes.
     * @param aRadiusVariance +- random variance in emitted shape size.
     * @param aColor of emitted shapes.
     * @param aColorVariance +- random variance in emitted shape color.
     */

    public Shape3DFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance) {
        // A transparency of 0 means create never touches the shape's TransparencyAttributes.
        this (
                aRadius,
                aRadiusVariance,
                aColor,
                aColorVariance,
                0F,
                0F
            );
    }

    /**
     * Constructs a factory by size and color
     * @param aRadius  of emitted shapes.
     * @param aRadiusVariance +- random variance in emitted shape size.
     * @param aColor of emitted shapes.
     * @param aColorVariance +- random variance in emitted shape color.
     * @param aTransparency of emitted shapes, 0.0 to 1.0.
     * @param aTransparencyVariance +- random variance in emitted shape transparency, 0.0 to 1.0.
     */

    public Shape3DFactory(
        float aRadius,
        float aRadiusVariance,
        Color3f aColor,
        Color3f aColorVariance,
        float aTransparency,
        float aTransparencyVariance
    ) {
        super(aRadius, aRadiusVariance, aColor, aColorVariance);
        // The setters clamp to [0, 1], so 1.5 is stored as 1 and -0.2 as 0.
        setInitialTransparency(aTransparency);
        setInitialTransparencyVariance(aTransparencyVariance);
    }

    /**
     * Creates a shape node.
     *
     * @return  a Shape3D node, or its debug visual when debugging.
     */

    public Node create() {
        float r = getVaryingRadius();
        Shape3D aShape = createShapeBasic(r);
        // The box is a cube of half-side r around the local origin. For r = 2 it runs from
        // (-2,-2,-2) to (2,2,2).
        if (needsCollisionBounds(aShape)) {
            BoundingBox bb = new BoundingBox(new Point3d(-r, -r, -r), new Point3d(r, r, r));
            aShape.setCollisionBounds(bb);
        }
        // Attributes are only added when the base transparency is positive. A base of 0 with a
        // nonzero variance still gives opaque shapes.
        if (getInitialTransparency() > 0) {
            TransparencyAttributes ta = getTransparencyAttributes(aShape);
            ta.setTransparency(getVaryingTransparency());
        }
        Node aNode = aShape;
        // When debugging, the caller receives the debug visual instead of the bare shape.
        if (isDebugging()) {
            aNode = getDebugVisual(aShape);
        }
        return aNode;
    }

    /**
     * Subclass keys create from this to generate
     * proper Shape3D nodes.
     * @return a newly allocated Shape3D node with no
     * appearance.
     */
    
    abstract
    public Shape3D createShapeBasic(float r);

    /**
     * An existing appearance is modified in place. A missing one is replaced by an empty
     * Appearance, so callers can always set attributes on the result.
     */
    protected Appearance getAppearance(Shape3D aShape) {
        Appearance anAppearance = aShape.getAppearance();
        if (anAppearance == null) {
            anAppearance = new Appearance();
            aShape.setAppearance(anAppearance);
        }
        return anAppearance;
    }

    /**
     * When no color is set, a (0,0,0) color is created, stored and returned.
     */
    public Color3f getInitialEmissiveColor() {
        if (initialEmissiveColor == null) {
            initialEmissiveColor = new Color3f();
        }
        return initialEmissiveColor;
    }

    /**
     * The factory is built once from the emissive color and variance in effect at first use.
     * Setting either one later does not change an existing factory.
     */
    protected ColorFactory getEmissiveColorFactory() {
        if (emissiveColorFactory == null) {
            setEmissiveColorFactory(
                new ColorFactory(
                    getInitialEmissiveColor(),
                    getInitialEmissiveColorVariance()
                )
            );
        }
        return emissiveColorFactory;
    }

    public Color3f getInitialEmissiveColorVariance() {
        if (initialEmissiveColorVariance == null) {
            initialEmissiveColorVariance = new Color3f();
        }
        return initialEmissiveColorVariance;
    }

    public float getInitialTransparency() {
        return initialTransparency;
    }

    public float getInitialTransparencyVariance() {
        return initialTransparencyVariance;
    }

    protected TransparencyAttributes getTransparencyAttributes(Shape3D aShape) {
        Appearance anAppearance = getAppearance(aShape);
        TransparencyAttributes ta = anAppearance.getTransparencyAttributes();
        if (ta == null) {
            ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f);
            anAppearance.setTransparencyAttributes(ta);
        }
        return ta;
    }

    protected Color3f getVaryingEmissiveColor3f() {
        Color3f color = getEmissiveColorFactory().createEqualVaryingColor3f();
        return color;
    }

    /**
     * The varied value is clamped to [0, 1]. If variation adds 0.5 to a base of 0.8, the result
     * 1.3 is returned as 1.
     */
    protected float getVaryingTransparency() {
        float varying = getInitialTransparency() + variation() * getInitialTransparencyVariance();
        return clamp(varying, 0, 1);
    }

    public void setInitialEmissiveColor(Color3f aColor) {
        initialEmissiveColor = aColor;
    }

    protected void setEmissiveColorFactory(ColorFactory emissiveColorFactory) {
        this.emissiveColorFactory = emissiveColorFactory;
    }

    public void setInitialEmissiveColorVariance(Color3f emissiveColorVariance) {
        initialEmissiveColorVariance = emissiveColorVariance;
    }

    public void setInitialTransparency(float aTransparency) {
        initialTransparency = clamp(aTransparency, 0, 1);
    }

    public void setInitialTransparencyVariance(float aTransparencyVariance) {
        initialTransparencyVariance = clamp(aTransparencyVariance, 0, 1);
    }
}
