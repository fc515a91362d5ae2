package zalmerio.ext.citigroup.security.thirdparty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.config.Configuration;

/**
 * Stand-in for the customer's sign-in service that checks the ticket of a request (an outside
 * service that no package registry serves). It answers from the tickets the service issued, read
 * at each check from a local file instead of the service: conf/general/security/cgTickets.txt
 * under the product root, one ticket a line. A request passes when its "ticket" parameter is one
 * of them; without the file or the parameter it is refused.
 */
public class CGTicketValidation implements CitiGroupTicketValidation
{
	public static final String TICKETS_FILE = "conf/general/security/cgTickets.txt";

	public static final String TICKET_PARAM = "ticket";

	public boolean validateTicket(HashMap params)
	{
		Object value = params == null ? null : params.get(TICKET_PARAM);
		String ticket = value instanceof String[] ? (((String[])value).length > 0 ? ((String[])value)[0] : null) : (String)value;
		return ticket != null && ticket.length() > 0 && issuedTickets().contains(ticket);
	}

	protected HashSet issuedTickets()
	{
		HashSet tickets = new HashSet();
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + TICKETS_FILE);
		if (!f.exists())
			return tickets;
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(f));
			try
			{
				for (String line; (line = in.readLine()) != null;)
				{
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#"))
						tickets.add(line);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			tickets.clear();
		}
		return tickets;
	}

	public String toString()
	{
		return "CGTicketValidation(" + TICKETS_FILE + ")";
	}
}
