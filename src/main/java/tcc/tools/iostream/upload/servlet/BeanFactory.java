/*
 * Builds beans from the mapping file App_iostream_BeanMappings.xml, which is loaded once when the
 * class is first used.
 */
package tcc.tools.iostream.upload.servlet;

import tcc.utils.obj.ioc.BeanMappingLoader;
import tcc.utils.obj.ioc.ClassConstructor;

/**
 * 說明: Bean產生器<br>
 * <br>
 * 
 * 適用專案: 如同javadoc<br>
 * 
 */
public class BeanFactory {
	// constructor
	private static ClassConstructor constructor = BeanMappingLoader.getConstructor("App_iostream_BeanMappings.xml");

	// getter
	public static UploadHelper getUploadHelper() {
		// Looks up the bean registered as "UploadHelper" and casts it, so a bean of another type
		// throws ClassCastException.
		return (UploadHelper) constructor.getBean("UploadHelper");
	}

}
