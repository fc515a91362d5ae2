package zalmerio.eye;

import zalmerio.eye.exe.ZalmerioExecuter;

/**
 * Main class of the ZalmeRio application.
 */
public class Zalmerio {

	static ZalmerioExecuter rune;

	public static void main(String[] args) {
		try {
			boolean noDisplay = false;
			if (args.length > 0){
				// Only the first argument is checked, and it must equal "noDisplay" exactly,
				// including case.
				noDisplay = args[0].equals("noDisplay");
			}
			
			rune = new ZalmerioExecuter(noDisplay);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/*
	 * Get the execution components created by main
	 */
	public static ZalmerioExecuter getExecuter(){
		// Null until main has built the executer. It stays null if construction threw.
		return rune;
	}

	public static class CheckSessions extends Thread {
	
		@Override
		public void run() {
		}
	}
};
