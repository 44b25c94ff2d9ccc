/*
 * Turns a stored type code into a new CalriRexType on each call; an unknown code returns null, and
 * a null code throws NullPointerException.
 */
package com.calrirex.type;

/**
 * type factory 
 */
public class TypeFactory {

	
	/**
	 * The private constructor leaves createType as the only way to use this class.
	 */
	private TypeFactory(){}
	
	public static CalriRexType createType(String type){
		
		// Codes are matched exactly and case-sensitively in this order, so "trpd" gives
		// TrafficPedestrianIntersection while "TR" returns null.
		return type.equals("tr") ? new TrafficIntersection():
			type.equals("trpd") ? new TrafficPedestrianIntersection():
			type.equals("trra") ? new TrafficRoundAboutIntersection():
			type.equals("trpdra") ? new TrafficPedestrianRoundAboutIntersection():
			type.equals("sc_ns") ? new NSSection():
			type.equals("sc_ew") ? new EWSection():
			type.equals("vh") ? new VehicleClass():
			null;
	}
}
