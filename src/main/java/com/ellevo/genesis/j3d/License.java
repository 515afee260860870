package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Splash;

import java.util.Calendar;

/**
 * License contains the legal notices associated with
 * the Genesis FX (TM) Particle System.
 */
final class License {

private static boolean initialized = false;
private static final int PRODUCT_PERSONAL = 1;
private static final int PRODUCT_DEVELOPER = 2;
private static final int PRODUCT_ENTERPRISE = 3;

/**
 * This fixed type makes isDeveloper() true and isPersonal() and isEnterprise() false, so the
 * splash is never shown.
 */
private static final int PRODUCT_TYPE = 2;
private static final String PRODUCT = "Genesis FX (TM) Particle System ";
private static final String COPYRIGHT = "(c) Copyright 2006 Example Software, all rights reserved";

/**
 * Answer whether this is the personal version
 */
protected final static boolean isPersonal()
{
	boolean answer = false;
	
	switch(PRODUCT_TYPE) {
		case PRODUCT_PERSONAL:
			answer = true;
			break;
		
		default:
			break;
	}
	
	return answer;
}
/**
 * Answer whether this is the developer version
 */
protected final static boolean isDeveloper()
{
	boolean answer = false;
	
	switch(PRODUCT_TYPE) {
		case PRODUCT_DEVELOPER:
			answer = true;
			break;
		
		default:
			break;
	}
	
	return answer;
}
/**
 * Answer whether this is the enterprise version
 */
protected final static boolean isEnterprise()
{
	boolean answer = false;
	
	switch(PRODUCT_TYPE) {
		case PRODUCT_ENTERPRISE:
			answer = true;
			break;
		
		default:
			break;
	}
	
	return answer;
}
/**
 * Answer the identification string
 */
private static final String getVersionDescription()
{
	String answer = "Unnamed version";
	
	// Every non-personal type, enterprise included, gets the developer description.
	if (isPersonal()) answer = "v1.1.1 Personal Edition";
	else answer = "v1.1.1 Developer Edition";
	
	return answer;
}
/**
 * Display the copyright notice, and private use requirements.
 */
public static final void displayAttribution() {

	// The notice prints only once per class load; later calls do nothing.
	if  (!initialized)
	{
		if (isPersonal()) {
			new Splash();
			System.out.println("** FOR PERSONAL USE ONLY **");
		}
		
		initialized = true;
		
		// Print out some technoid stuff.
		//
		System.out.println(PRODUCT + getVersionDescription());
		System.out.println(COPYRIGHT);
	}
}
private static final void verifyLicense () {

	String pirate = "If you can read this you have violated the license agreement";
	Calendar today = Calendar.getInstance();
	Calendar expiration = Calendar.getInstance();
	expiration.set(2005, 9 - 1, 16);

		
	if (today.after(expiration)) {
		System.out.println("License has expired.");
		System.exit(-1);
	} else
		System.out.println(
			"License expires on: "
				+ (expiration.get(Calendar.MONTH) + 1)
				+ "."
				+ expiration.get(Calendar.DAY_OF_MONTH)
				+ "."
				+ expiration.get(Calendar.YEAR));
}
}
