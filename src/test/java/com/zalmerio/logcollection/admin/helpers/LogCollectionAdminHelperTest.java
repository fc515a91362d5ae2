package com.zalmerio.logcollection.admin.helpers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.storage.StoragePolicy;

import zalmerio.eye.TestProduct;
import zalmerio.eye.error.ErrorModel;

/**
 * The collection admin forms: a writer's target with its rotation (by size, by date, compressed)
 * and size limit, an SSH target without its account, and a storage policy.
 */
public class LogCollectionAdminHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Forms
	{
		static HttpServletRequest form(String... params)
		{
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < params.length; i += 2)
				map.put(params[i], params[i + 1]);
			return TestProduct.request(map, new HashMap<String, String>(), null, null, new HttpSession[1]);
		}

		static String target(HttpServletRequest request, String writerType)
		{
			ErrorModel errors = new ErrorModel();
			FileLocationInfo info = LogCollectionAdminHelper.getFileLocationInfo(request, "w", "app", writerType, errors);
			return info.getPath(false) + " " + info.getFileNamePattern() + " " + (info.getRotationPolicy() == null ? "-"
					: info.getRotationPolicy().getRotationType() + "/" + info.getRotationPolicy().getFileSize() + "/"
							+ info.getRotationPolicy().getFileSizeUnit()) + " " + (info.getConstraints() == null ? "-" : info.getConstraints().getMaxSize())
					+ " " + errors.getErrorCount();
		}

		public static void main(String[] args) throws Exception
		{
			System.out.println("bySize=" + target(form("fullPath_w", "/data/out", "rotateBy_w", "byFileSize", "sizeRotation_w", "10",
					"sizeRotationUnit_w", "3", "maxSize_w", "500", "sizeUnitType_w", "3"), null));
			System.out.println("byDate=" + target(form("infoType_w", "default", "rotateBy_w", "byDate", "dateRotation_w", "daily",
					"compress_w", "true"), null));
			System.out.println("ssh=" + target(form("rotateBy_w", "byDate", "dateRotation_w", "hourly"), "SshPacketWriter"));
			StoragePolicy policy = LogCollectionAdminHelper.getStoragePolicy(form("archiveFilesAge_s", "7", "archiveAgeTimeUnitType_s", "5",
					"deleteFilesAge_s", "", "deleteAgeTimeUnitType_s", "7"), "s");
			System.out.println("policy=" + policy.getArchiveFilesAge() + "/" + policy.getArchiveFilesTimeUnitType() + " "
					+ policy.getDeleteFilesAge() + "/" + policy.getDeleteFilesTimeUnitType());
			System.exit(0);
		}
	}

	@Test
	public void formsGiveTargetsAndPolicies() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Forms.class);
		assertEquals(out, "/data/out app_[SEQ].log byFileSize/10/3 500 0", TestProduct.value(out, "bySize"));
		// compressed files of a date are also cut by size (10 MB by default), numbered
		assertEquals(out, "[DEFAULT_COLLECTION_PATH] app_[date,yyyyMMdd]_[SEQ].log byDateAndFileSize/10/3 - 0", TestProduct.value(out, "byDate"));
		// an SSH target needs its account and a path
		assertEquals(out, "null app_[date,yyyyMMddHH].log byDate/0/0 - 2", TestProduct.value(out, "ssh"));
		// a blank age is no age: 0, whatever its unit
		assertEquals(out, "7/5 0/0", TestProduct.value(out, "policy"));
	}
}
