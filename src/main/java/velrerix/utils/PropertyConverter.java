/*
 * Gathers the values of several named options into one list and stores that list under a new
 * option name.
 */
package velrerix.utils;

import java.util.ArrayList;

import velrerix.client.Options;

public class PropertyConverter {

	public static void convertPropertiesToOne(Options o, String[] propNames, String newPropName){
		// Null arguments leave the options unchanged.
		if(propNames == null || newPropName == null)
			return;
		ArrayList list = new ArrayList();
		for(int i = 0; i < propNames.length; i++)
			list.add(o.getProperty(propNames[i]));
		o.setProperty(newPropName, list);
	}
	
}
