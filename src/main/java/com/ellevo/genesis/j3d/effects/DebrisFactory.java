package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.j3d.GroupFactory;

import javax.media.j3d.Group;

/**
 * Produces Debris groups copied from a single template.
 */
public class DebrisFactory extends GroupFactory
{

    private Debris template;
    
    /**
     * 
     * @param aTemplate A debris used as the template from which to create new debris groups.
     */
    public DebrisFactory(Debris aTemplate)
    {
        super();
        template = aTemplate;
    }

    /**
     * The radius is ignored. Each call copies the template and builds a new, independent group.
     */
    public Group createGroupBasic(float aRadius)
    {
        Debris d = new Debris(template);
        d.build();
        return d;
    }
}
