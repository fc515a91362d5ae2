package zalmerio.config.image;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;

/**
 * Initilize ConfImageBuilder object with the request parameters 
 * to create/update a ConfImage.
 *
 *
 */
public abstract class ConfImageBuilderInitilizer {

	/**
	 * Fills the given builder from the request parameters of one create or update call.
	 */
	public abstract void updateConfImageBuilder(HttpServletRequest request,
			ConfigurationImageBuilder builder, ErrorModel errmodel);

	
	
}
