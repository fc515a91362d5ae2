/*
 * Runs three lookup transformers in a child process and tests one more directly. The child creates
 * an in-memory hsqldb table and registers it in the address book as a database account, under the
 * id that the SQL transformer names. It then prints the results of the SQL, properties and masking
 * transformers as key=value lines, which the test reads back.
 */
package zalmerio.eye.data.util.transformers;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;

/**
 * Field values looked up while a log is parsed: by an SQL query on a database account of the
 * address book (hsqldb), from the record's own key=value text, and masked.
 */
public class LookupTransformersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Lookups {
		public static void main(String[] args) throws Exception {
			// The driver class is loaded first so DriverManager can open the in-memory URL; the
			// account's identical URL reaches the same database while this process lives.
			Class.forName("org.hsqldb.jdbcDriver");
			Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:lookup", "sa", "");
			Statement st = c.createStatement();
			st.execute("CREATE TABLE users (id INT, name VARCHAR(20))");
			st.execute("INSERT INTO users VALUES (7, 'alice')");
			DBAccount db = new DBAccount();
			db.setId("users");
			db.setAccountName("users");
			db.setDriverName("org.hsqldb.jdbcDriver");
			db.setConnectionString("jdbc:hsqldb:mem:lookup");
			db.setUserName("sa");
			db.setPassword("");
			// The account is added before the transformer runs, because the transformer finds its
			// connection by the id "users".
			AddressBook.getInstance().addAccount(db);
			// {0} takes the value of field 0 and the answer goes into field 1. Id 7 finds a row,
			// while id 8 finds none and leaves an empty value.
			SqlDataTransformer sql = new SqlDataTransformer("users", "SELECT name FROM users WHERE id = {0}", 1);
			System.out.println("sql=" + Arrays.asList(sql.transformDataPattern(new Object[] { "7", null }))
					+ Arrays.asList(sql.transformDataPattern(new Object[] { "8", null })));

			// Keys are read from field 0 and written from field 1 on, one field per key. "Port|p"
			// lists two names for one key, so "P=5432" fills field 2.
			PropertiesDataTransformer props = new PropertiesDataTransformer(0, 1, new String[] { "host", "Port|p" });
			Object[] fields = props.transformDataPattern(new Object[] { "Host=db1,P=5432", null, null });
			System.out.println("props=" + fields[1] + "," + fields[2]);

			// The bracketed group marks the part to mask. The expected text shows sixteen digits
			// replaced by seven asterisks, so the mask is not one character per digit.
			MaskerDataTransformer masker = new MaskerDataTransformer("card=[XPLG_PARAM(\\d+)]", 0, -1);
			System.out.println("masked=" + masker.transformDataPattern(new Object[] { "paid card=4111111111111111 ok" })[0]);
			// Exits explicitly so the child ends as soon as its lines are printed.
			System.exit(0);
		}
	}

	@Test
	public void sqlPropertiesAndMasks() throws Exception {
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Lookups.class);
		assertEquals(out, "[7, alice][8, ]", TestProduct.value(out, "sql"));
		// the record's keys are matched whatever their case
		assertEquals(out, "db1,5432", TestProduct.value(out, "props"));
		assertEquals(out, "paid card=******* ok", TestProduct.value(out, "masked"));
	}

	@Test
	public void spaceSeparatedKeyWithEmptyValue() {
		// Here pairs are split on spaces, and each key is joined to its value by "=".
		PropertiesDataTransformer props = new PropertiesDataTransformer(0, 1, new String[] { "user", "host" }, "space", "=");
		Object[] fields = props.transformDataPattern(new Object[] { "user= host=db1", null, null });
		// "user=" with nothing after it yields an empty field 1 instead of taking the next pair,
		// and host still gets "db1".
		assertEquals("[user= host=db1, , db1]", Arrays.asList(fields).toString());
	}
}
