/*
 * Maps a point's height, shifted by ImprovedNoise, to an index into a fixed palette chosen by one
 * of four profile constants. The palette is filled lazily: the first getColors call allocates a
 * float array of numberOfVertices entries and lets initializeColors pick a profile method, which
 * writes three floats per color and sets numberOfColors and noiseZoom. getColorIndex and
 * getColorIndexBasic read those two fields, so getColors must run before them.
 */
package com.ellevo.noise;

public class IndexedColorRamp
{
	/**
	 * A noise value of 0.5 shifts the index by 0.75, enough to move one color step after rounding.
	 */
	private static final float INDEX_VARIATION = 1.5f; // So we get a stronger color variation
	
	public static final int TOPOGRAPHIC = 0;
	public static final int EMIL = 1;
	public static final int DESERT = 2;
	public static final int VOLCANO = 3;
	
	private int numberOfColors;
	private int numberOfVertices;
	/**
	 * Color k sits at colors[3k] to colors[3k+2]; numberOfVertices must be at least three times
	 * the profile's color count (81 floats for topographic), or filling throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private float colors[];
	private int colorProfile = TOPOGRAPHIC;
	private double noiseZoom;
	
	public IndexedColorRamp( int numberOfVertices, int colorProfile )
	{
		this.colorProfile = colorProfile;
		
		this.numberOfVertices = numberOfVertices;
    }
		
	public float [] getColors()
	{
		// Built once; later calls return the same array.
		if ( null == colors )
		{
			colors = new float[ numberOfVertices ];
			initializeColors();
		}
		return colors;
	}
	
	public int getColorIndex( float x, float y, float z  )
	{
		// With 27 colors, y = 50 gives 26 * 0.5 = 13 and y = 0 gives 0.
		float index = ( numberOfColors - 1 ) * ( y  / 100.0f ); // y = 100 == last color
        // Introduce some randomness in the index
        float delta = INDEX_VARIATION * (( float ) ImprovedNoise.noise( x / noiseZoom, y / noiseZoom,  z / noiseZoom ));
        // Noise is sampled at coordinates divided by noiseZoom, so a larger zoom makes the shift
        // change more slowly; rounding then turns 13 + 0.4 into 13 and 13 + 0.6 into 14.
        int answer = Math.round( index + delta );
        // Keeps out-of-range heights on the end colors: y = 120 with 27 colors gives 31.2 plus
        // noise, clamped to 26.
        if ( answer < 0 ) answer = 0;
        if ( answer > numberOfColors - 1 ) answer = numberOfColors - 1;
        return answer;
	}
	
	/**
	 * Same height mapping without noise or clamping, so y = 120 with 27 colors returns 31, outside
	 * the palette.
	 */
	public int getColorIndexBasic( float x, float y, float z  )
	{
		float index = ( numberOfColors - 1 ) * ( y  / 100.0f ); // y = 100 == last color
		int answer = Math.round( index ) ;
        return answer;
	}
		   
	private void initializeColors()
	{
		switch( colorProfile )
		{
			case TOPOGRAPHIC: initializeTopographicColors(); break;
			case EMIL: initializeEmilColors(); break;
			case DESERT: initializeDesertColors(); break;
			case VOLCANO: initializeVolcanoColors(); break;
			// An unknown profile value falls back to the topographic palette.
			default:
				initializeTopographicColors();
		}
	}
	
	private void initializeEmilColors()
	{
		noiseZoom = 9.7;
		int i = 0;
		colors[ i++ ] = .06f;
		colors[ i++ ] = .14f;
		colors[ i++ ] = .14f;

		colors[ i++ ] = .07f;
		colors[ i++ ] = .18f;
		colors[ i++ ] = .18f;

		colors[ i++ ] = .08f;
		colors[ i++ ] = .22f;
		colors[ i++ ] = .22f;

		colors[ i++ ] = .15f;
		colors[ i++ ] = .22f;
		colors[ i++ ] = .20f;

		colors[ i++ ] = .19f;
		colors[ i++ ] = .22f;
		colors[ i++ ] = .24f;

		colors[ i++ ] = .14f;
		colors[ i++ ] = .21f;
		colors[ i++ ] = .23f;

		colors[ i++ ] = .13f;
		colors[ i++ ] = .23f;
		colors[ i++ ] = .19f;

		colors[ i++ ] = .11f;
		colors[ i++ ] = .25f;
		colors[ i++ ] = .23f;

		colors[ i++ ] = .09f;
		colors[ i++ ] = .24f;
		colors[ i++ ] = .27f;

		colors[ i++ ] = .07f;
		colors[ i++ ] = .18f;
		colors[ i++ ] = .29f;

		colors[ i++ ] = .05f;
		colors[ i++ ] = .13f;
		colors[ i++ ] = .30f;

		colors[ i++ ] = .08f;
		colors[ i++ ] = .14f;
		colors[ i++ ] = .30f;

		colors[ i++ ] = .10f;
		colors[ i++ ] = .13f;
		colors[ i++ ] = .28f;

		colors[ i++ ] = .13f;
		colors[ i++ ] = .13f;
		colors[ i++ ] = .27f;

		colors[ i++ ] = .16f;
		colors[ i++ ] = .13f;
		colors[ i++ ] = .27f;

		colors[ i++ ] = .18f;
		colors[ i++ ] = .13f;
		colors[ i++ ] = .27f;

		colors[ i++ ] = .18f;
		colors[ i++ ] = .13f;
		colors[ i++ ] = .26f;

		colors[ i++ ] = .95f;
		colors[ i++ ] = .98f;
		colors[ i++ ] = .95f;

		colors[ i++ ] = .95f;
		colors[ i++ ] = .98f;
		colors[ i++ ] = .95f;

		colors[ i++ ] = 1.0f;
		colors[ i++ ] = 1.0f;
		colors[ i++ ] = 1.0f;

		colors[ i++ ] = 1.0f;
		colors[ i++ ] = 1.0f;
		colors[ i++ ] = 1.0f;
		
		numberOfColors = i / 3; // there are 3 floats per vector/color
	}

	private void initializeDesertColors()
	{
		// With two colors, 1 * (y / 100) rounds to the second color from y = 50 upward, before
		// noise.
		noiseZoom = 9.7;
		int i = 0;

		colors[ i++ ] = .89f;
		colors[ i++ ] = .46f;
		colors[ i++ ] = .2f;

		colors[ i++ ] = .9f;
		colors[ i++ ] = .51f;
		colors[ i++ ] = .3f;
		
		numberOfColors = i / 3; // there are 3 floats per vector/color
	}

	private void initializeVolcanoColors()
	{
		// Writes nine colors, the same values as the first nine of the Emil profile.
		noiseZoom = 9.7;
		int i = 0;
		colors[ i++ ] = .06f;
		colors[ i++ ] = .14f;
		colors[ i++ ] = .14f;

		colors[ i++ ] = .07f;
		colors[ i++ ] = .18f;
		colors[ i++ ] = .18f;

		colors[ i++ ] = .08f;
		colors[ i++ ] = .22f;
		colors[ i++ ] = .22f;

		colors[ i++ ] = .15f;
		colors[ i++ ] = .22f;
		colors[ i++ ] = .20f;

		colors[ i++ ] = .19f;
		colors[ i++ ] = .22f;
		colors[ i++ ] = .24f;

		colors[ i++ ] = .14f;
		colors[ i++ ] = .21f;
		colors[ i++ ] = .23f;

		colors[ i++ ] = .13f;
		colors[ i++ ] = .23f;
		colors[ i++ ] = .19f;

		colors[ i++ ] = .11f;
		colors[ i++ ] = .25f;
		colors[ i++ ] = .23f;

		colors[ i++ ] = .09f;
		colors[ i++ ] = .24f;
		colors[ i++ ] = .27f;

		numberOfColors = i / 3; // there are 3 floats per vector/color
	}
	
	private void initializeTopographicColors()
	{
		noiseZoom = 3.7;
		int i = 0;
		
		// Set up front rather than from i / 3; it must match the 27 colors written below.
		numberOfColors = 27;
		colors[ i++ ] = 0;
		colors[ i++ ] = .03f;
		colors[ i++ ] = .04f;

		colors[ i++ ] = 0.0f;
		colors[ i++ ] = .07f;
		colors[ i++ ] = .1f;

		colors[ i++ ] = 0.0f;
		colors[ i++ ] = .14f;
		colors[ i++ ] = .2f;

		colors[ i++ ] = 0.0f;
		colors[ i++ ] = .24f;
		colors[ i++ ] = .35f;

		colors[ i++ ] = 0.0f;
		colors[ i++ ] = .38f;
		colors[ i++ ] = .54f;

		colors[ i++ ] = 0.0f;
		colors[ i++ ] = .56f;
		colors[ i++ ] = .57f;

		colors[ i++ ] = .77f;
		colors[ i++ ] = .75f;
		colors[ i++ ] = .63f;
		
		colors[ i++ ] = .74f;
		colors[ i++ ] = .71f;
		colors[ i++ ] = .56f;

		colors[ i++ ] = .7f;
		colors[ i++ ] = .67f;
		colors[ i++ ] = .5f;

		colors[ i++ ] = .66f;
		colors[ i++ ] = .62f;
		colors[ i++ ] = .44f;

		colors[ i++ ] = .62f;
		colors[ i++ ] = .58f;
		colors[ i++ ] = .38f;

		colors[ i++ ] = .43f;
		colors[ i++ ] = 0.66f;
		colors[ i++ ] = 0.2f;
		
		colors[ i++ ] = .38f;
		colors[ i++ ] = 0.58f;
		colors[ i++ ] = 0.18f;
		
		colors[ i++ ] = .35f;
		colors[ i++ ] = 0.53f;
		colors[ i++ ] = 0.17f;
		
		colors[ i++ ] = .33f;
		colors[ i++ ] = 0.5f;
		colors[ i++ ] = 0.16f;
		
		colors[ i++ ] = .30f;
		colors[ i++ ] = 0.46f;
		colors[ i++ ] = 0.14f;
		
		colors[ i++ ] = .28f;
		colors[ i++ ] = 0.43f;
		colors[ i++ ] = 0.13f;
		
		colors[ i++ ] = .23f;
		colors[ i++ ] = 0.35f;
		colors[ i++ ] = 0.11f;
		
		colors[ i++ ] = 0.28f;
		colors[ i++ ] = 0.36f;
		colors[ i++ ] = 0.14f;
		
		colors[ i++ ] = 0.23f;
		colors[ i++ ] = 0.28f;
		colors[ i++ ] = 0.14f;
		
		colors[ i++ ] = 0.27f;
		colors[ i++ ] = 0.21f;
		colors[ i++ ] =0.13f;
		
		colors[ i++ ] = 0.31f;
		colors[ i++ ] = 0.25f;
		colors[ i++ ] = 0.15f;
		
		colors[ i++ ] = 0.38f;
		colors[ i++ ] = 0.29f;
		colors[ i++ ] = 0.18f;
		
		colors[ i++ ] = 0.43f;
		colors[ i++ ] = 0.33f;
		colors[ i++ ] = 0.21f;
		
		colors[ i++ ] = 0.51f;
		colors[ i++ ] = 0.39f;
		colors[ i++ ] = 0.25f;
		
		colors[ i++ ] =.64f;
		colors[ i++ ] =.49f;
		colors[ i++ ] =.32f;
		
		colors[ i++ ] =.72f;
		colors[ i++ ] =.59f;
		colors[ i++ ] =.44f;
	}
}
