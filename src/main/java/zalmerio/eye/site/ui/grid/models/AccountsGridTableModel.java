/*
 * Builds the rows of the accounts grid from the address book. init runs its steps in a fixed
 * order: security sets the add, edit and delete flags, then columns and their client filters are
 * defined, then the account list is loaded unless one was set beforehand, and the row values come
 * last because they need both the columns and the accounts. The accounts array stays index-aligned
 * with the grid rows, so deleteAction removes an entry from the address book, then from the grid,
 * then from the array.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

/**
 * Builds data for account Grid Table view
 */
public class AccountsGridTableModel extends GridTableModel {

	/**
	 * Row i of the grid shows accounts[i]; deleteAction keeps this pairing by shrinking the array
	 * after a row is removed.
	 */
	protected Account[] accounts;
	protected HashSet includeSet = null;
	protected String format = Configuration.getInstance()
			.getPropertiesManager().getProperty("htmlInputDateFormat",
					"MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	/**
	 * These flags keep their default of true until set; initSecurity overwrites add, edit and
	 * delete but leaves isVerify as it is.
	 */
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isVerify = true;

	public Account[] getAccounts() {
		return accounts;
	}

	public void setAccounts(Account[] accounts) {
		this.accounts = accounts;
	}

	/**
	 * Initializes all required data
	 */
	public void init() {
		initSecurity();
		initColumns();
		// The order matters: initFilters indexes into columns, and initData sizes its arrays from
		// both columns and accounts, so neither may run before the steps that set them.
		initFilters();
		initAccounts();
		initData();
	}

	protected void initSecurity() {
		WebSecurityManager securityManager = WebSecurityManager.getInstance();

		// All three flags come from the single addressBook permission, so a user who has it gets
		// add, edit and delete together.
		setAdd(securityManager.isHavePermission(userContext, "addressBook"));
		setEdit(securityManager.isHavePermission(userContext, "addressBook"));
		setDelete(securityManager.isHavePermission(userContext, "addressBook"));
	}

	/**
	 * Defined column data for Grid table
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Type", 160));
		list.add(GridTableHelper.createGridColumn(1,
				"Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));

		// The name column is marked HTML because initData escapes each name and may append a span
		// marking a disabled account.
		columns[0].setHTML(true);
	}

	/**
	 * Initializes filters for every column
	 */
	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			// set select for account types
			columns[1]
					.setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");
		}
	}

	/**
	 * Initializes accounts list
	 */
	protected void initAccounts() {
		// Loads only when no array was set through setAccounts. Accounts whose isEditable is false
		// are dropped, so a list of five with two read-only accounts yields three rows.
		if (accounts == null) {
			AddressBook adbook = AddressBook.getInstance();

			List list = adbook.getAccountsByFilter(null, getUserContext());
			List editableList = new ArrayList();
			Account account = null;
			for (int i = 0; i < list.size(); i++) {
				account = (Account) list.get(i);
				if (account.isEditable())
					editableList.add(account);
			}
			setAccounts((Account[]) editableList
					.toArray(new Account[editableList.size()]));
		}
	}

	/**
	 * Initialize Grid Rows data
	 */
	protected void initData() {
		GridValue[][] data = new GridValue[accounts.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(accounts, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}

	protected void initData(Account[] accounts, GridValue[][] data,
			GridRow[] rows, String prefix) {
		Properties prop = null;
		for (int i = 0; i < accounts.length; i++) {

			Account account = accounts[i];
			String id = account.getId();
			String name = account.getAccountName();
			String description = account.getDescription();
			String type = account.getType();
			String typeDisplay = account.getTypeForDisplay();
			boolean enabled = account.isEnabled();
			// The row is keyed by the account id, and its user data carries isVerifiable, type and
			// enabled as the strings true or false. getType must return non-null here, since
			// Properties rejects null values and the ssh check below calls equals on it.
			rows[i] = new GridRow(id);
			prop = new Properties();
			prop.setProperty("isVerifiable", String.valueOf(account
					.isVerifiable()));
			prop.setProperty("type", account.getType());
			prop.setProperty("enabled", String.valueOf(enabled));
			rows[i].setUserData(prop);

			// Escaping happens before the suffix is added, so only the span stays live markup: a
			// disabled ssh account named a<b shows as a&lt;b followed by the two spaces and the
			// (disabled) span.
			String nameDisplay = escapeHtml(name);
			if (type.equals("ssh") && !enabled) {
				nameDisplay = nameDisplay
						+ "&nbsp;&nbsp;<span class=\"ACCOUNT_DISABLED\">(disabled)</span>";
			}
			data[i][0] = new GridValue(nameDisplay);
			data[i][1] = new GridValue(typeDisplay);
			data[i][2] = new GridValue(description);
		}
	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". Null is returned as
	 * null.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			case '\'':
				buffer.append("&#39;");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Overrided delete action to delete Account from address book
	 */
	public boolean deleteAction(int row) throws Exception {
		if (accounts == null)
			throw new IllegalArgumentException("No account");
		boolean result = false;

		Account account = null;

		try {
			// An out-of-range row throws inside the try and comes back as an
			// IllegalArgumentException naming N/A, since account is still null then; a failure in
			// removeAccount names the account instead.
			account = accounts[row];

			result = removeAccount(account);

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete account "
					+ (account == null ? "N/A" : account.getAccountName()
							+ " , "));
		}
		// The grid row is removed only after the address book removal has succeeded.
		result = super.deleteAction(row);
		if (result) {
			// Rebuilds the array without the deleted entry: with four accounts and row 1, index 0
			// is copied, then indexes 2 and 3 move to 1 and 2.
			Account[] remaining = new Account[accounts.length - 1];
			System.arraycopy(accounts, 0, remaining, 0, row);
			System.arraycopy(accounts, row + 1, remaining, row, accounts.length - row - 1);
			accounts = remaining;
		}
		return result;
	}

	/**
	 * Removes account using address book manager
	 * 
	 * @param account
	 *            account
	 * @throws Exception
	 */
	protected boolean removeAccount(Account account) throws Exception {
		// A null account counts as removed and touches neither the audit log nor the address book.
		if (account == null)
			return true;
		AddressBook adbook = AddressBook.getInstance();
		if (adbook == null)
			throw new Exception("No address book");
		String name = "";
		if (account != null) {
			name = account.getAccountName();
		}
		// The audit record is written before the address book call, so it is present even when
		// that call then fails.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext,
				"CHANGE", "remove account", "ACCOUNTS",
				"remove account " + name);
		// A false result from the address book is turned into an exception, which deleteAction
		// reports as a failed delete.
		if (!adbook.removeAccount(account.getId(), getUserContext()))
			throw new Exception("Address book not saved");
		return true;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isVerify() {
		return isVerify;
	}

	public void setVerify(boolean isVerify) {
		this.isVerify = isVerify;
	}

	public void addMonitorId(String monitorId) {
		// The set is created on first use; adding the same id twice keeps one entry.
		if (includeSet == null)
			includeSet = new HashSet();
		includeSet.add(monitorId);
	}

	public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
}
