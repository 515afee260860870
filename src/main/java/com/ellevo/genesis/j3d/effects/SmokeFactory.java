package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.j3d.GroupFactory;
import com.ellevo.genesis.j3d.IFactory;

import javax.media.j3d.Group;

/**Group factory for creating environments permeated with smoke.
 * @see com.ellevo.genesis.j3d.effects.Smoke
 */
public class SmokeFactory extends GroupFactory implements IFactory {

    /**
     * Held by reference. Each group copies the template's state at creation time, so later changes
     * to the template affect only groups created afterwards.
     */
    private Smoke template;
    
    //Build a new SmokeFactory Designed to Create Groups Based on the Type of the Given Template
    public SmokeFactory(Smoke aTemplate) {
        super();
        this.template = aTemplate;
    }


    /* (non-Javadoc)
     * @see com.ellevo.genesis.j3d.GroupFactory#createGroupBasic(float)
     */
    /** Create a group of shapes that look like wispy tops of smoke 
     * plumes like chimneys or rockets or cigarettes.
     * @see com.ellevo.genesis.j3d.effects.Smoke
     */
    public Group createGroupBasic(float aRadius) {
        // Builds a new Smoke from the template on every call. The template itself is never built
        // here.
        Smoke smoke = new Smoke(template);//a smoke instance like the template
        smoke.build();
        return smoke;
    }


}
