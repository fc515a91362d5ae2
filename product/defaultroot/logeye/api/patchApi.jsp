<%@ page import="java.io.File,zalmerio.config.Configuration,zalmerio.eye.patch.PatchBuilder,zalmerio.eye.tools.UploadHelper" %><%
	// The receiving side of a patch published by another node (PatchBuilder.createRemotePatch posts
	// it as a multipart file): the patch is checked and run here.
	File patch = UploadHelper.uploadFile(request, new File("patch.zip"), Configuration.ZALMERIO_TEMP_PATH,
			"patch_" + System.currentTimeMillis() + ".zip");
	boolean ok = false;
	if (patch != null) {
		PatchBuilder builder = new PatchBuilder(patch);
		builder.validate();
		builder.createLocalPatch();
		ok = builder.isFinished();
	}
	out.print(ok ? "OK" : "FAILED");
%>
