/*
 * Builds a new particle system group on each request from a prototype emitter, a shape factory, an
 * optional influence factory and an optional shared particle parent. Each call clones the emitter,
 * so every system gets its own emitter, and hands the system back paused.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.ParticleEmitter;

import javax.media.j3d.Group;
import javax.media.j3d.Node;

public class J3DParticleSystemFactory extends GroupFactory {
	/**
	 * Prototype only: it is cloned for each group and never run itself.
	 */
	private ParticleEmitter emitter;
	private IFactory factory;
	private Group particleParent;
	private IFactory influenceFactory;

	public J3DParticleSystemFactory(
		ParticleEmitter anEmitter,
		IFactory aShapeFactory) {
		this(anEmitter, aShapeFactory, null, null);
	}

	public J3DParticleSystemFactory(
		ParticleEmitter anEmitter,
		IFactory aShapeFactory,
		IFactory anInfluenceFactory) {
		this(anEmitter, aShapeFactory, anInfluenceFactory, null);
	}

	public J3DParticleSystemFactory(
		ParticleEmitter anEmitter,
		IFactory aShapeFactory,
		Group aParticleParent) {
		this(anEmitter, aShapeFactory, null, aParticleParent);
	}

	public J3DParticleSystemFactory(
		ParticleEmitter anEmitter,
		IFactory aShapeFactory,
		IFactory anInfluenceFactory,
		Group aParticleParent) {
		super(1f, 0f);

		emitter = anEmitter;
		factory = aShapeFactory;
		influenceFactory = anInfluenceFactory;

		particleParent = aParticleParent;
	}

	/**
	 * When an influence factory is present, the influence made from it joins the cloned emitter
	 * and its node is grouped with the system; the cast to Node requires that factory to produce
	 * scene-graph nodes.
	 */
	public Group createGroupBasic(float aRadius) {
		ParticleEmitter pe = (ParticleEmitter) emitter.clone();

		IExternalInfluence ei = null;

		if (influenceFactory != null) {
			ei = (IExternalInfluence) influenceFactory.create();
			pe.addInfluence(ei);
		}

		// Uses the current ParticleSystemManager; a non-null particleParent gives each system its
		// own auxiliary Switch under that same group.
		J3DParticleSystem ps =
			new J3DParticleSystem(
				pe,
				factory,
				particleParent);

		// Stays paused until a caller plays it.
		ps.pause();

		if (ei != null) {
			Node node = (Node) ei;
			Group g = new Group();
			g.setCapability(Group.ALLOW_CHILDREN_READ);
			g.addChild(node);
			g.addChild(ps);
			return g;
		}

		return ps;
	}
}
