package zalmerio.eye.automation.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.error.ErrorModel;

/**
 * The task page's save: a URL task with its daily schedule, made from the form's parameters, kept
 * in xpotasks.xml with its Quartz schedule in scheduler.xml; a form without a name is refused.
 */
public class XpoTaskHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", "admin");
			params.put("password", "admin");
			params.put("taskType", "url");
			params.put("taskId", "t1");
			params.put("name", "ping");
			params.put("HttpAccountId", "web");
			params.put("actionId", "t1");
			params.put("Id", "t1");
			params.put("Name", "ping schedule");
			params.put("frequency", "daily");
			// the form's trigger field marks the schedule active
			params.put("trigType", "cron");
			params.put("dailyType", "repeat");
			params.put("dailyRepeatType", "minute");
			params.put("dailyRepeatValue", "15");
			params.put("hours", "0");
			params.put("minutes", "0");
			ErrorModel errors = new ErrorModel();
			String id = XpoTaskHelper.saveTask(TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]), errors);
			System.out.println("saved=" + id + "," + Arrays.toString(errors.getErrors()));
			params.remove("name");
			ErrorModel refused = new ErrorModel();
			XpoTaskHelper.saveTask(TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]), refused);
			System.out.println("refused=" + Arrays.toString(refused.getErrors()));
			System.exit(0);
		}
	}

	@Test
	public void taskPageSavesTheTaskAndItsSchedule() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "t1,[]", TestProduct.value(out, "saved"));
		assertEquals(out, "[Name was not supplied]", TestProduct.value(out, "refused"));
		String tasks = TestProduct.read(new File(root, "conf/automation/xpotasks.xml"));
		assertTrue(tasks, tasks.contains("zalmerio.eye.automation.tasks.url.URLTask") && tasks.contains("HttpAccountId=\"web\""));
		assertTrue(tasks, tasks.contains("actionId=\"t1\"") && tasks.contains("cronexp=\"0 0/15 * * * ? *\"")
				&& tasks.contains("state=\"1\">"));
	}
}
