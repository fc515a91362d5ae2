<%@ page import="java.io.File,zalmerio.config.Configuration,zalmerio.eye.SiteManagment,zalmerio.eye.pack.ImportFlow,zalmerio.eye.tools.UploadHelper" %><%
	// The receiving side of ConfigurationImage.publish: the image archive comes as a multipart file
	// and is imported under the root module.
	File image = UploadHelper.uploadFile(request, new File("confImage.zip"), Configuration.ZALMERIO_TEMP_PATH,
			"confImage_" + System.currentTimeMillis() + ".zip");
	boolean ok = false;
	if (image != null) {
		ImportFlow flow = new ImportFlow();
		flow.setFile(image);
		ok = flow.executeImportConfigurationImage(SiteManagment.getInstance().getModuleFromId("rootModule"));
	}
	out.print(ok ? "OK" : "FAILED");
%>
