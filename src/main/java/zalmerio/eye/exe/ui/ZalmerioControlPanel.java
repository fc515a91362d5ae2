/*
 * Builds and shows a Swing window that lists the address where ZalmeRio Center can be reached. The
 * address is https on the SSL port when the security configurator reports that SSL starts, and
 * http on the HTTP port otherwise. The constructor copies both ports from the executer, registers
 * itself as a port listener, and renders createMessage's HTML into a read-only editor pane. Each
 * port-change callback stores the new port and renders the same pane again. Clicking the link goes
 * through LinkListener to openZalmeRioOnBrowser, and closing the window ends the JVM.
 */
package zalmerio.eye.exe.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import zalmerio.config.Configuration;
import zalmerio.eye.exe.PortListener;
import zalmerio.eye.exe.ZalmerioExecuter;
import zalmerio.eye.exe.browser.BrowserControl;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * Small Swing window that shows where ZalmeRio Center can be reached. It registers as a port
 * listener so the text follows later port changes.
 */
public class ZalmerioControlPanel implements PortListener{

	
	ZalmerioExecuter exec=null;
	/**
	 * Default ports, which the constructor always replaces with the executer's current values.
	 */
	int httpport=30303;
	int sslport=30344;
	
	/**
	 * Stays null until the constructor builds it, so a port callback that arrives before then only
	 * updates the port field.
	 */
	JEditorPane text=null;
	
	public ZalmerioControlPanel(ZalmerioExecuter _exec) {
		exec=_exec;
		httpport=_exec.getHttpPort();
		sslport=_exec.getSslPort();
		
		// Registration happens before the pane exists, which is why both callbacks check text for
		// null.
		exec.addPortListener(this);
		
		JFrame frm=new JFrame();
		JPanel pan=new JPanel();
		pan.setBackground(Color.white);
		frm.getContentPane().setLayout(new BorderLayout());
		
		
		
		Color clr=Color.orange;
		pan.setBorder(BorderFactory.createTitledBorder(
        	    BorderFactory.createLineBorder(clr), "XPLG control panel"));
		pan.setForeground(clr);
		text=new JEditorPane();
		text.setEditable(false);
		text.setContentType("text/html");
		// The content type is set first so that setText parses the string as HTML instead of
		// showing the tags literally.
		text.setText(createMessage());
		text.addHyperlinkListener(new LinkListener());
		
		pan.setLayout(new BorderLayout());
		pan.add(text);
		
		
		frm.getContentPane().add(pan);
		frm.setSize(550,150);
		Properties prop=Configuration.getInstance().getUIData();
		String icon=prop.getProperty("zalmerio.app.icon.image");
		// If the UI data has no icon entry, the name zalmerioIcon.gif is looked up on the system
		// class path.
		if(icon==null)icon="zalmerioIcon.gif";
		URL url = ClassLoader.getSystemResource(icon);
		frm.setIconImage(new ImageIcon(url).getImage());
		frm.setLocation(200,200);
		frm.setTitle("XPLG Software Suite");
		frm.show();
		frm.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the panel terminates the whole JVM with status -1, not just this window.
				System.exit(-1);
			}
			
		});
	
	
	}

public String createMessage() {
		boolean online=true;
		String host="localhost";
		// If the local address lookup throws, the host stays "localhost" and the exception is
		// dropped.
		try {host = (java.net.InetAddress.getLocalHost()).getHostAddress();}catch(Exception e) {}
		int port=httpport;
		String prot="http";
		ZalmerioSecurityManager sec = (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
		if (sec.isStartSSL()){
			port=sslport;
			prot="https";
		}
			
		String address=prot+"://"+host+":"+port;
		
		StringBuffer strb=new StringBuffer();
		strb.append("<html><body><ul>");
		strb.append("<li>ZalmeRio Center is currently ");
		if(online)	{
			strb.append("<font color=\"#008000\">online on port ");
			strb.append(port);
			strb.append("</font>");
			strb.append("<li>Open you browser on address ");
			strb.append("<a href=\"");
			strb.append(address);
			strb.append("\">");
			strb.append(address);
			strb.append("</a>");
			strb.append(" in order to start using ZalmeRio Center</li></ul></body></html>");
		} else {
			strb.append("<font color=\"#FF0000\">offline</font></li></ul>");
			strb.append("</body></html>");
		}
		return strb.toString();
	}
	
	@Override
	public void httpPortChanged(int port) {
		httpport=port;
		if (text != null) {
			text.setText(createMessage());
			// Revalidates the pane after its content changes so the layout takes the new text.
			text.validate();
		}
	}

	@Override
	public void sslPortChanged(int port) {
		sslport=port;
		if (text != null) {
			text.setText(createMessage());
			text.validate();
		}
	}
	
	
	public class LinkListener implements HyperlinkListener
	{

		public void hyperlinkUpdate(HyperlinkEvent evt)
		{

			try			{

				// Only clicks (ACTIVATED) open the browser; hover enter and exit events are
				// ignored, and any exception from opening the browser is discarded.
				if (evt.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))				{
					openZalmeRioOnBrowser();
				}

			} catch (Exception e)			{
				
			}

		}

		

	}

	/**
	 * Opens localhost on the active port instead of the host-address link shown in the pane, and
	 * reads the SSL flag again at click time.
	 */
	private void openZalmeRioOnBrowser() {
		ZalmerioSecurityManager sec = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
		if (sec.isStartSSL()) {
			BrowserControl.displayURL("https://localhost:" + sslport);
		} else {
			BrowserControl.displayURL("http://localhost:" + httpport);
		}
	}
}
