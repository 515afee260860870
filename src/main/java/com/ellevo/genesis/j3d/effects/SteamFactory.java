/*
 * Produces scene groups by copying the stored Steam template and building each copy before
 * returning it.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.j3d.GroupFactory;

import javax.media.j3d.Group;

public class SteamFactory extends GroupFactory
{   
	private Steam template;
	
	public SteamFactory(Steam aTemplate)
	{
		this.template = aTemplate;
	}
		
	public Group createGroupBasic( float aRadius)
	{	
		Steam steam = new Steam(template);
		steam.build();
		return steam;
	}
}
