/*
 * Supplies the factors by which the shapes and the colour factory scale each variance.
 */
package com.ellevo.genesis.common;

public interface IVariation
{
    public float nextValue();
}
