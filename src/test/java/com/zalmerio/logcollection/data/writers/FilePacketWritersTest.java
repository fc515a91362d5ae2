package com.zalmerio.logcollection.data.writers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.util.constants.Constants;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;

/**
 * One collected log written by several writers: a file rotated by size into numbered files, a
 * gzip file and a zip file (the format taken from the target's suffix); together they hold the
 * whole log.
 */
public class FilePacketWritersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Write
	{
		static FileLocationInfo target(String dir, String pattern)
		{
			FileLocationInfo info = new FileLocationInfo();
			info.setPath(new File(dir).getAbsolutePath() + "/");
			info.setFileNamePattern(pattern);
			return info;
		}

		public static void main(String[] args) throws Exception
		{
			DefaultDSCollectionAdapterBuilder source = new DefaultDSCollectionAdapterBuilder();
			NameExpression files = new NameExpression();
			files.setDirectory(new File("applogs").getAbsolutePath() + "/");
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			source.setNameExprList(list);
			List writers = new ArrayList();
			FilePacketWriter rotated = new FilePacketWriter();
			rotated.setId("rotated");
			rotated.setAddLineFeed(true);
			FileLocationInfo rotatedTarget = target("out/rotated", "[FILE_NAME]_[SEQ].log");
			FileRotationPolicy bySize = new FileRotationPolicy(FileRotationPolicy.BY_FILE_SIZE);
			bySize.setFileSize(1);
			bySize.setFileSizeUnit(Constants.InformationUnits.KBYTE);
			rotatedTarget.setRotationPolicy(bySize);
			rotated.setLocationInfo(rotatedTarget);
			writers.add(rotated);
			ZipFilePacketWriter gzip = new ZipFilePacketWriter();
			gzip.setId("gzip");
			gzip.setAddLineFeed(true);
			gzip.setLocationInfo(target("out/gzip", "[FILE_NAME].gz"));
			writers.add(gzip);
			ZipFilePacketWriter zip = new ZipFilePacketWriter();
			zip.setId("zip");
			zip.setAddLineFeed(true);
			zip.setLocationInfo(target("out/zip", "[FILE_NAME].zip"));
			writers.add(zip);
			source.setWriters(writers);
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			cuBuilder.addCaBuilder(source);
			cuBuilder.setCuName("app");
			cuBuilder.updateBuilder();
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			units.saveCollectionUnit(cuBuilder.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			CollectionUnit cu = units.getCollectionUnit(cuBuilder.getCu().getId());
			cu.init();
			cu.start();
			cu.dispose();
			System.out.println("id=" + cu.getId());
			System.exit(0);
		}
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void writesRotatedGzipAndZipFiles() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		Path from = new File("product/collection").toPath();
		try (Stream<Path> s = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) s::iterator)
				if (!Files.isDirectory(p))
					TestProduct.write(root, "collection/" + from.relativize(p), new String(Files.readAllBytes(p), "UTF-8"));
		}
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < 100; i++)
			log.append("line ").append(i).append(" of the application log, padded to a length\n");
		TestProduct.write(root, "applogs/app.log", log.toString());
		String out = TestProduct.run(root, Write.class);
		String id = TestProduct.value(out, "id");

		// 5 KB in files of 1 KB: app.log_0.log, app.log_1.log, ... each ending on a whole line
		File[] parts = new File(root, "out/rotated/" + id + "/0").listFiles();
		Arrays.sort(parts, (a, b) -> Integer.parseInt(a.getName().replaceAll("\\D", "")) - Integer.parseInt(b.getName().replaceAll("\\D", "")));
		StringBuilder joined = new StringBuilder();
		for (File part : parts)
		{
			String text = TestProduct.read(part);
			assertEquals(part.getName(), true, text.endsWith("\n") && text.length() < 1024 + 60);
			joined.append(text);
		}
		assertEquals(out, 5, parts.length);
		assertEquals(log.toString(), joined.toString());
		assertEquals(log.toString(), read(new GZIPInputStream(new FileInputStream(new File(root, "out/gzip/" + id + "/0/app.log.gz")))));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(root, "out/zip/" + id + "/0/app.log.zip")));
		assertEquals("app.log.zip", zip.getNextEntry().getName());
		assertEquals(log.toString(), read(zip));
	}
}
