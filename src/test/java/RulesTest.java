/*
 * Checks MyHttpClient.encodeQuery: a query without escapes stays unchanged, an existing escape
 * such as %2F is decoded once, and a space or a lone '%' becomes %20 or %25.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the connector's requests rest on. */
public class RulesTest
{
	@Test
	public void queriesAreEscapedOnceAndOnlyWhereNeeded()
	{
		assertEquals("http://127.0.0.1:4502/crx/packmgr/service.jsp?cmd=ls", MyHttpClient.encodeQuery("http://127.0.0.1:4502/crx/packmgr/service.jsp?cmd=ls"));
		assertEquals("http://h/consent?to=/done&n=1", MyHttpClient.encodeQuery("http://h/consent?to=%2Fdone&n=1"));
		assertEquals("http://h/p?filter=John%20Doe%25x", MyHttpClient.encodeQuery("http://h/p?filter=John Doe%x"));
	}
}
