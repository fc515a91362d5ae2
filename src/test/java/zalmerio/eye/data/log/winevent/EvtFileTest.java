/*
 * Writes a saved Windows event log file byte by byte and reads it back with
 * SFCFileWinEventInputSource. record() builds one little-endian event record, and the test places
 * two records after a 48-byte header followed by 40 zero bytes. The reader is connected, counted,
 * walked forward with nextEvent past its end, walked back with prevEvent, then disposed; the
 * checks rely on this order.
 */
package zalmerio.eye.data.log.winevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A saved Windows event log file (.evt) read in pure Java: its header, then each event record
 * forward and backward, as rows of the event log's columns.
 */
public class EvtFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Strings are stored as UTF-16LE with two zero bytes appended, so "HOST1" takes 5 * 2 + 2 = 12
	 * bytes.
	 */
	private static byte[] text(String s) throws Exception {
		byte[] b = s.getBytes("UTF-16LE");
		return Arrays.copyOf(b, b.length + 2);
	}

	/** An event record: the fixed part, source, computer and message strings, its length twice. */
	private static byte[] record(int number, int time, int eventId, int type, String source, String... strings)
			throws Exception {
		// The variable part follows the 56-byte fixed part, so the offsets are 56 plus the bytes
		// written so far: strings start after the source and computer names, and the data offset
		// falls right after the last string.
		ByteArrayOutputStream var = new ByteArrayOutputStream();
		var.write(text(source));
		var.write(text("HOST1"));
		int stringOffset = 56 + var.size();
		for (String s : strings)
			var.write(text(s));
		int dataOffset = 56 + var.size();
		// The length is the data offset rounded up to a multiple of 4, plus 4 for the trailing
		// copy of the length. For r2, 34 + 2 + 12 + 32 = 80 variable bytes give a data offset of
		// 136 and a length of 136 + 4 = 140.
		int len = (dataOffset + 3) / 4 * 4 + 4;
		ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
		// The first int is the length and the second is the same signature int the header writes.
		// The record number, the time twice and the event id follow.
		b.putInt(len).putInt(0x654C664C).putInt(number).putInt(time).putInt(time).putInt(eventId);
		b.putShort((short) type).putShort((short) strings.length).putInt(0);
		b.putInt(0).putInt(stringOffset).putInt(0).putInt(0).putInt(0).putInt(dataOffset);
		b.put(var.toByteArray());
		// The length is written again in the last four bytes, so the record can also be found by
		// reading backward from its end.
		b.putInt(len - 4, len);
		return b.array();
	}

	@Test
	public void readsTheEventsOfASavedLog() throws Exception {
		byte[] r1 = record(1, 1704103200, 7036, 4, "Service Control Manager", "Print Spooler", "running");
		byte[] r2 = record(2, 1704103260, 1000, 1, "Application Error", "app.exe crashed");
		ByteBuffer header = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		// The header also starts with its own length, 0x30 (48), and ends with it. The sixth int,
		// 48 + r1.length + r2.length, is the offset just past r2.
		header.putInt(0x30).putInt(0x654C664C).putInt(1).putInt(1).putInt(48).putInt(48 + r1.length + r2.length);
		header.putInt(3).putInt(1).putInt(0x80000).putInt(0).putInt(0).putInt(0x30);
		File evt = tmp.newFile("AppEvent.evt");
		try (FileOutputStream out = new FileOutputStream(evt)) {
			out.write(header.array());
			out.write(r1);
			out.write(r2);
			// The 40 zero bytes after r2 are not read as a third event: the count stays 2 and
			// nextEvent returns null after r2.
			out.write(new byte[40]);
		}
		SFCFileWinEventInputSource in = new SFCFileWinEventInputSource();
		in.setInputSource("", evt.getPath(), "Application");
		in.connect();
		// Each event comes back as a row: type, time, source, a 0, the event id, two empty
		// columns, and the message strings joined by a space.
		assertEquals(2, in.getEventsCount());
		assertEquals("[4, 1704103200, Service Control Manager, 0, 7036, , , Print Spooler running]",
				Arrays.toString(in.nextEvent()));
		assertEquals("[1, 1704103260, Application Error, 0, 1000, , , app.exe crashed]", Arrays.toString(in.nextEvent()));
		assertNull(in.nextEvent());
		assertEquals("[1, 1704103260, Application Error, 0, 1000, , , app.exe crashed]", Arrays.toString(in.prevEvent()));
		assertEquals("[4, 1704103200, Service Control Manager, 0, 7036, , , Print Spooler running]",
				Arrays.toString(in.prevEvent()));
		in.dispose();
	}
}
