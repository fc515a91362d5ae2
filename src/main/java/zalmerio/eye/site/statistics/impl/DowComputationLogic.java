/*
 * Builds every time-frame key of a week split into hours, 7 days by 24 hours, giving 168 keys
 * ordered day first, then hour.
 */
package zalmerio.eye.site.statistics.impl;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;

public class DowComputationLogic extends StatisticsComputationLogic {

	@Override
	public String[] getAllTimeFrameKeys() {
		List  list = new LinkedList();
		String sep = "*;*";
		for (int i = 1; i <= 7; i++) {
			String wk = "DOW:" + i;
			for (int j = 0; j <= 23; j++) {
				// Day 3, hour 5 gives "DOW:3*;*H:5".
				String tfk = wk + sep + "H:" + j;
				list.add(tfk);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

}
