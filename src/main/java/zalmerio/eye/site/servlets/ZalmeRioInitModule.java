/*
 * A Guice module whose only setup step turns off all java.util.logging output under the
 * org.apache.shindig logger; any failure is printed and ignored.
 */
package zalmerio.eye.site.servlets;

import com.google.inject.AbstractModule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZalmeRioInitModule extends AbstractModule {
	
	@Override
	protected void configure() {
		try{
		Logger globalLogger;
		   globalLogger = Logger.getLogger("org.apache.shindig");
		   globalLogger.setLevel(Level.OFF);
		  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
