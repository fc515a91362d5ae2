/*
 * Starts the logic engine directly: builds a LogicManager over session runtime "0" and the online
 * session configuration repository, loads the logic configuration file, then inits and starts the
 * manager. A window is then shown whose closing stops the manager and exits the JVM. Logging is
 * set up once, when the class loads.
 */
package zalmerio.logic.exe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.config.Configuration;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicManager;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * This is the main runner class of XpoLogic. The purpose of this class is as a direct main
 * executor of Xpologic.
 *
 * The first argument, if given, is the path of the logicConf.xml; default is conf/logic/logicConf.xml
 *
 */
public class XpologicRunner
{

	/**
	 * Public so the frame's close handler can reach the manager and stop it.
	 */
	public  LogicManager manager = null;
	
	public XpologicRunner()
	{
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setId("0");
		BrainSessionConfigurationRepository sessionConfigRep = BrainSessionConfigurationRepository.getOnlineSessionConfigurationRepository();
		manager = new LogicManager(dsr, sessionConfigRep);
	}
		
	
	protected void initArgs(String[] args)
	{
		// Relative to the working directory; the first argument, when present, replaces it.
		String confFile = "conf/logic/logicConf.xml";
		if(args.length > 0)
			confFile = args[0];
		setConfFile(confFile);
	}
	
	
	public void setConfFile(String filePath)
	{
		// The file path must be set before init() so init reads that file.
		ConfigMgr.getInstance().setConfFile(filePath);
		ConfigMgr.getInstance().init();
	}
	
	public void run()
	{
		// init() must come before start().
		manager.init();
		manager.start();
	}
	
	static {
		//configure the log file
		Configuration.configureLog4J();
	}
	
	 
	public static void main(String[] args) throws Exception 
	{
		XpologicRunner runner = new XpologicRunner();
		// The configuration is loaded after the manager is constructed but before run()
		// initializes it.
		runner.initArgs(args);

		runner.run();
		
		// Built only after run() returns, so the window appears once the manager has been started.
		new XpoLogicFrame(runner);
	}
	
	public static class XpoLogicFrame extends JFrame {
		
		private static final long serialVersionUID = 2527347006718213982L;
		XpologicRunner runner = null;
		public XpoLogicFrame(XpologicRunner _runner)
		{
			super("XpoLogic Engine");
			runner = _runner;
			init();
		}
		
		private void init()
		{
			setBackground(Color.WHITE);
			ImageIcon icn = new ImageIcon("defaultroot/logeye/images/ui/compass.gif");
			setIconImage(icn.getImage());
			JPanel pnl = new JPanel(new BorderLayout());
			pnl.setOpaque(true);
			ImageIcon icon = new ImageIcon("defaultroot/logeye/images/ui/logo.gif");
			JLabel l = new JLabel(icon);
			JLabel verLbl = ZalmerioUIManager.getInstance().createLabel("XpoLogic Engine Online");
			verLbl.setHorizontalAlignment(JLabel.CENTER);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension labelSize = pnl.getPreferredSize();
			setLocation(screenSize.width / 2 - (labelSize.width / 2),
					screenSize.height / 2 - (labelSize.height / 2));
			pnl.add(l,BorderLayout.CENTER);
			pnl.add(verLbl, BorderLayout.SOUTH);
			getContentPane().add(pnl,BorderLayout.CENTER);
			pack();
			setVisible(true);
			
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent evt) {
					System.out.println("Stoping XpoLogic Engine");
					
					// The manager is stopped before exit so its engines shut down; the JVM then
					// ends with status -1.
					runner.manager.stop();
					System.exit(-1);
				}
			});
		}
		
	}

}
