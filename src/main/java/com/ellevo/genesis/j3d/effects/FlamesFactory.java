/*
 * Builds each group as a fresh copy of the template Flames through its copy constructor and calls
 * build on it; aRadius is ignored.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.j3d.GroupFactory;

import javax.media.j3d.Group;

public class FlamesFactory extends GroupFactory {
	
	private Flames template;
	
	public FlamesFactory(Flames aTemplate) {
		super();
		template = aTemplate;
	}
	
	/**
	 * @param aRadius
	 * @return javax.media.j3d.Group
	 */
	public Group createGroupBasic(float aRadius) {
		final Flames flames = new Flames(template);
		flames.build();
		return flames;
	}
}
