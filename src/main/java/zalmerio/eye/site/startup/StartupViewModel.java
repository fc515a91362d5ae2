/*
 * Keeps the local applications and the network hosts found, in the order they were added, together
 * with counters of the selected ones. Selection is read in two ways. getSelectedLocalApps and
 * getSelectedNetworkHosts filter the lists by each item's selected flag on every call. The
 * numberOfSelected fields are plain stored values that callers must keep in step. Hosts are
 * reached by their position in the list.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;

/**
 * The applications detected on the local machine and the network hosts searched (with their
 * applications), and the numbers of those selected for the first time actions.
 */
public class StartupViewModel {

	protected ArrayList localApps = new ArrayList();
	protected ArrayList networkHosts = new ArrayList();
	/**
	 * Stored separately from the selected flags; nothing here recomputes them, so they hold
	 * whatever was last set.
	 */
	protected int numberOfSelectedLocalApps = 0;
	protected int numberOfSelectedHosts = 0;
	protected int numberOfSelectedNetworkApps = 0;
	/**
	 * -1 until setMaxHostNum is called.
	 */
	protected int maxHostNum = -1;

	public ArrayList getLocalApps() {
		return localApps;
	}

	public void setLocalApps(ArrayList localApps) {
		this.localApps = localApps;
	}

	public void addLocalApp(StartupApplication app) {
		localApps.add(app);
	}

	public ArrayList getSelectedLocalApps() {
		// Returns a new list, so changing it does not change localApps; the application objects in
		// it are shared.
		ArrayList result = new ArrayList();
		for (int i = 0; i < localApps.size(); i++) {
			StartupApplication app = (StartupApplication)localApps.get(i);
			if (app.isSelected()) {
				result.add(app);
			}
		}
		return result;
	}

	public ArrayList getNetworkHosts() {
		return networkHosts;
	}

	public void addNetworkHost(NetworkHost networkHost) {
		networkHosts.add(networkHost);
	}

	public void removeNetworkHost(NetworkHost networkHost) {
		// Uses NetworkHost.equals, so the first host whose name matches ignoring case is removed,
		// not only the same object.
		networkHosts.remove(networkHost);
	}

	public void clearNetworkHosts() {
		networkHosts.clear();
	}

	public ArrayList getSelectedNetworkHosts() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < networkHosts.size(); i++) {
			NetworkHost host = (NetworkHost)networkHosts.get(i);
			if (host.isSelected()) {
				result.add(host);
			}
		}
		return result;
	}

	/**
	 * Returns the host at the index, null when out of range
	 */
	public NetworkHost getNetworkHostById(int index) {
		// Out-of-range indexes, negatives included, give null instead of an exception.
		if (index < 0 || index >= networkHosts.size()) {
			return null;
		}
		return (NetworkHost)networkHosts.get(index);
	}

	/**
	 * Adds the application to the host at the index
	 */
	public void addNetworkAppToHost(int index, StartupApplication app) {
		// An application for an out-of-range index is dropped without notice.
		NetworkHost host = getNetworkHostById(index);
		if (host != null) {
			host.addApp(app);
		}
	}

	/**
	 * Counts all local applications, selected or not.
	 */
	public int getNumberOfLocalApps() {
		return localApps.size();
	}

	public int getNumberOfHosts() {
		return networkHosts.size();
	}

	public int getNumberOfSelectedLocalApps() {
		return numberOfSelectedLocalApps;
	}

	public void setNumberOfSelectedLocalApps(int numberOfSelectedLocalApps) {
		this.numberOfSelectedLocalApps = numberOfSelectedLocalApps;
	}

	public int getNumberOfSelectedHosts() {
		return numberOfSelectedHosts;
	}

	public void setNumberOfSelectedHosts(int numberOfSelectedHosts) {
		this.numberOfSelectedHosts = numberOfSelectedHosts;
	}

	public int getNumberOfSelectedNetworkApps() {
		return numberOfSelectedNetworkApps;
	}

	public void setNumberOfSelectedNetworkApps(int numberOfSelectedNetworkApps) {
		this.numberOfSelectedNetworkApps = numberOfSelectedNetworkApps;
	}

	public int getMaxHostNum() {
		return maxHostNum;
	}

	public void setMaxHostNum(int maxHostNum) {
		this.maxHostNum = maxHostNum;
	}
}
