/*
 * Reports whether the Windows event log can be read on the target host, instead of locating an
 * installed application. discover returns a default result if event logs cannot be used at all.
 * Otherwise it opens the "Application" log through an SFC source, or a WMI source when SFC is
 * unavailable, connects, and records whether the connection succeeded. It then disposes the source
 * and returns one signature with empty path and version inside the result.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.winevent;

import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.data.log.winevent.AbstractWinEventInputSource;
import zalmerio.eye.data.log.winevent.SFCWinEventInputSource;
import zalmerio.eye.data.log.winevent.WMIWinEventInputSource;

public class WineventWindowsSignatureHelper extends WindowsSignatureHelper {
	public WineventWindowsSignatureHelper(WineventWindowsSignature wineventWindowsSignature) {
		super(wineventWindowsSignature);
	}
	
	@Override
	public ApplicationDiscoveryResult discover()
	{
		ApplicationDiscoveryResult result = new ApplicationDiscoveryResult();
		// Early exit returns a fresh result with no signatures added.
		if(!WinEventAdminHelper.isWindowsEventCanBeUsed())
			return result;
		
		// A null host is turned into an empty string before it is passed to the input source.
		String remoteHost = (getHost()==null ? "" : getHost());
		
		AbstractWinEventInputSource inputSource = new SFCWinEventInputSource();	
		if(!SFCWinEventInputSource.canBeUsed())
		{//fall back to WMI when SFC is not available
			inputSource = new WMIWinEventInputSource();
		}		
		inputSource.setInputSource(remoteHost, "Application", "");
		inputSource.setWriteToLog(false);
		inputSource.connect();
		
		ApplicationSignature applicationSignature = new ApplicationSignature();	
		applicationSignature.setWizardId(windowsSignature.getWizardInfo().getID());
		applicationSignature.setId(windowsSignature.getWizardInfo().getID());
		applicationSignature.setName(windowsSignature.getWizardInfo().getName());
		
		applicationSignature.setPath("");
		applicationSignature.setVersion("");
		
		// Connecting is the whole test: success marks the result discovered; any failure is
		// reported as "Access denied" on both the signature and the result.
		if(inputSource.isConnected())
		{
			result.setDiscovered(true);
		}
		else
		{
			result.setDiscovered(false);			
			
			applicationSignature.setCanBeExecuted(false);
			applicationSignature.setMessage("Access denied");
			
			result.setCanBeExecuted(false);
			result.setMessage("Access denied");			
		}
		
		// The connection serves only as a check, so it is released before the result is built.
		inputSource.dispose();
		
		// The signature is appended to the inherited list, which is then placed on the result.
		applicationSignatures.add(applicationSignature);
					
		result.setApplicationSignatures(applicationSignatures);		
		
		return result;
	}	

}
