/*
 * Sorts time-frame keys by the numbers in their fields rather than as text: hour 9 comes before
 * 10, and a minute key comes after its bare hour.
 */
package zalmerio.eye.site.statistics.admin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TimeFrameKeyCompartorTest {

	@Test
	public void ordersKeysByTimeNotByText() {
		List keys = Arrays.asList(new String[] {
				"DOW:3*;*H:10", "DOW:3*;*H:9*;*m:45", "DOW:2*;*H:23", "DOW:3*;*H:9" });
		Collections.sort(keys, new TimeFrameKeyCompartor());
		assertEquals(Arrays.asList(new String[] {
				"DOW:2*;*H:23", "DOW:3*;*H:9", "DOW:3*;*H:9*;*m:45", "DOW:3*;*H:10" }), keys);

		// The year decides before the week, so week 52 of 2023 precedes week 9 of 2024.
		List weeks = Arrays.asList(new String[] { "y:2024*;*W:10", "y:2023*;*W:52", "y:2024*;*W:9" });
		Collections.sort(weeks, new TimeFrameKeyCompartor());
		assertEquals(Arrays.asList(new String[] { "y:2023*;*W:52", "y:2024*;*W:9", "y:2024*;*W:10" }), weeks);
	}
}
