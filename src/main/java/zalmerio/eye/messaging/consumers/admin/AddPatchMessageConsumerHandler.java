/*
 * Handles a message that delivers a patch archive as an attachment. It returns early if `verify`
 * with "updates" fails, then picks the attached file to use. It hands that file, and an optional
 * "target" property, to `PatchBuilder` to create the patch. Problems are reported as text in
 * `responseMessage` data.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.patch.PatchBuilder;

public class AddPatchMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        try {
            if (!verify(message, "updates")) {
                return;
            }

            // get the attachments
            File[] files = message.getAttachedFiles();
            File patchFile = null;
            // find the zip file
            String patchName = (String)message.getProperty("patchName");
            for (int i=0; files!= null && i<files.length; i++) {
                // Because && binds tighter than ||, a given patchName is matched by name ignoring
                // case (for example "Fix.ZIP" matches "fix.zip"). Without patchName, the first
                // attachment ending in ".zip" is taken.
                if (patchName != null && files[i].getName().equalsIgnoreCase(patchName) ||
                    patchName == null && files[i].getName().toLowerCase().endsWith(".zip") ) {
                    patchFile = files[i];
                    break;
                }
            }
            // This also covers a null attachment array, since the loop then never runs.
            if (patchFile == null) {
                this.responseMessage.setData("No patch file was delivered");
                return;
            }
            String target = (String)message.getProperty("target");

            PatchBuilder patchBuilder = new PatchBuilder(patchFile);
            // A null or empty target leaves PatchBuilder's default target in place.
            if (target != null && target.length() > 0) {
                patchBuilder.setTarget(target);
            }
            // do the unziping
            patchBuilder.createPatch();
            
        }catch(Exception e) {
            e.printStackTrace();
            // Any exception from verification, lookup or patch creation ends up here as the
            // response text.
            this.responseMessage.setData("Patch creation failed: " + e.getMessage());
        }

    } 
}
