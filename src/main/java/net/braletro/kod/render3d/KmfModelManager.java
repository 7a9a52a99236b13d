/*
 * Keeps a static name-to-model map; Add loads a model from a stream and stores it, replacing any
 * same name, and Get looks it up.
 */
package net.braletro.kod.render3d;

import java.io.InputStream;
import java.util.HashMap;

public class KmfModelManager {
	static HashMap<String, KmfModel> mModels = new HashMap<String, KmfModel>();
	
	KmfModelManager() {		
	}
	
	public static void Add( String filename, InputStream is ) {
		KmfModel mod = new KmfModel();
		
		mod.loadFromRes( is );		
	
		mModels.put( filename, mod );
	}
	
	public static KmfModel Get( String name ) {
		return mModels.get( name );
	}
}
