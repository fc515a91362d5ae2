/*
 * Shows a borderless splash window with an image and a progress panel, then, on the thread that
 * built it, starts each argument as an operating-system command one after another and finally ends
 * the JVM. The progress bar is filled by its own thread, independent of how many commands there
 * are or how fast they start. Each command is split on whitespace, launched without waiting for it
 * to finish, and shares this JVM's console output.
 */
package zalmerio.logic.exe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import zalmerio.app.common.ZalmerioUIManager;

/**
 * This class will manage the execution of XpoLogics processes
 *
 */
public class XpoLogicProcessControl extends JWindow
{
	private static final long serialVersionUID = -1276490911865523130L;
	
	String[] processToRun = null;
	
	public XpoLogicProcessControl(String[] _processToRun)
	{
		// A null argument list becomes an empty array, so the loop runs zero times and the window
		// only shows for about two seconds before exit.
		if(_processToRun != null)
			processToRun = _processToRun;
		else
			processToRun = new String[0];
		init();
	}
	
	protected void init()
	{
		setBackground(Color.WHITE);
		ImageIcon icon = new ImageIcon("defaultroot/logeye/images/dnaGate.gif");
		JLabel l = new JLabel(icon);
		// Progress must be built before the launch loop because its constructor assigns verLbl,
		// which the loop writes to.
		Progress pl = new Progress();
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(l,BorderLayout.CENTER);
		pnl.add(pl, BorderLayout.SOUTH);
		pnl.setBorder(BorderFactory.createLineBorder(Color.BLACK,2));
		this.getContentPane().add(pnl,BorderLayout.CENTER);

		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = pnl.getPreferredSize();
		// Centers the panel on screen, e.g. a 400x300 panel on a 1920x1080 screen lands at (760,
		// 390).
		setLocation(screenSize.width / 2 - (labelSize.width / 2),
				screenSize.height / 2 - (labelSize.height / 2));
		setVisible(true);
		screenSize = null;
		labelSize = null;
		
		// A click only hides the window; launching and the final exit still go ahead.
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				setVisible(false);
			}
		});

		
		try
		{
			for (int i = 0; i < processToRun.length; i++) 
			{
				try
				{
					Thread.sleep(1500);
				
					verLbl.setText("Executing - "+processToRun[i]);
					// Default delimiters are whitespace, so "java -jar a.jar" becomes three
					// tokens; quoted arguments with spaces are split too.
					StringTokenizer st = new StringTokenizer(processToRun[i]);
					String[] cmd = new String[st.countTokens()];
					for (int j = 0; st.hasMoreTokens(); j++)
						cmd[j] = st.nextToken();
					// start() returns without waiting for the child; its output and errors go to
					// this JVM's console.
					new ProcessBuilder(cmd)
						.redirectOutput(ProcessBuilder.Redirect.INHERIT)
						.redirectError(ProcessBuilder.Redirect.INHERIT)
						.start();
				}
				catch (Exception e) 
				{
					// A failing command, such as an empty string giving no tokens, is reported and
					// the loop moves on.
					System.out.println(e.getMessage()+processToRun[i]);					
				}
			}
			Thread.sleep(2000);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
		// Runs whether or not any command started, always with status -1.
		System.exit(-1);
	}
	
	JLabel verLbl = null;
	public static void main(String[] args)
	{
		new XpoLogicProcessControl(args);
	}
	
    public class Progress extends JPanel
    {
		private static final long serialVersionUID = 2289318604571324273L;

		public Progress() 
		{
            super(new BorderLayout());
    		setBackground(Color.WHITE);
					
            JProgressBar bar = new JProgressBar();
            bar.setMaximum(100);
           	verLbl = ZalmerioUIManager.getInstance().createHeaderLabel("Starting XpoLogic Services ...");
           	verLbl.setHorizontalAlignment(JLabel.CENTER);
           	bar.setForeground(verLbl.getForeground());
            

            add(bar, BorderLayout.CENTER);
            add(verLbl, BorderLayout.SOUTH);

            // Twenty steps of 5 every 500 ms fill the bar in about ten seconds.
            new BarRunner(bar).start();
        }
    }
    
    public class BarRunner extends Thread 
    {
        JProgressBar bar;
        public BarRunner(JProgressBar _bar)
        {
        	bar = _bar;
        }
   
        public void run() 
        {
            int i = 0;
            bar.setString("Started");
            while (i<100) {
                i+=5;
                bar.setValue(i);
                try{
                	Thread.sleep(500);
                }catch(InterruptedException e){
                	e.printStackTrace();
                }
            }
        }
    }
}
