package util;

public abstract class ResourceBundle {
	public static final ResourceBundle getBundle(String baseName,
			String locale) {
		// fix the input locale, replaced '-' by '_' so that it matches the bundle class name suffix
		try { 
			locale = locale.replace('-','_');
			String className = new StringBuffer().append(
					"util.").append(baseName).append("_").append(locale).toString();
			Class cls = Class.forName(className);
			ResourceBundle resBundle = (ResourceBundle)cls.newInstance();
			return resBundle;
		} catch (IllegalAccessException illAccEx) {			
			illAccEx.printStackTrace();
		} catch (InstantiationException instEx) {			
			instEx.printStackTrace();		
		} catch (ClassNotFoundException ex) {
			// If the given locale class is not available then we set
			// the default locale English_USA
			try {
				String className = new StringBuffer().append(
						"util.").append(baseName).append("_").append("en_US").toString();
				Class cls = Class.forName(className);
				ResourceBundle resBundle = (ResourceBundle)cls.newInstance();
				return resBundle;
			} catch (IllegalAccessException illAccEx) {					
					illAccEx.printStackTrace();
			} catch (InstantiationException instEx) {			
					instEx.printStackTrace();		
			} catch (ClassNotFoundException err) {
					err.printStackTrace();
			}					
		}
		return null;		
	}
	
	public abstract Object handleGetObject(String key); 	
}
