import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Consent page before login: a real JavaFX window, started by the connector in a child JVM. */
public class ConsentTest
{
	private AemServerStandIn server;

	@After
	public void stop() throws Exception
	{
		StandIn.preferences("");
		server.stop();
	}

	@Test(timeout = 60000)
	public void consentGivenOnThePageLetsTheLoginGoOn() throws Exception
	{
		// the stand-in's policy page presses its own button a moment after it has loaded; two connections serve the login
		server = StandIn.start("--consent-autoclick");
		StandIn.preferences("<CQCustomConnect value=\"true\"/><CQCustomConnectTimeout value=\"60\"/><MaxThreadCount value=\"2\"/>");
		assertTrue(StandIn.open("j3", server, "admin", "admin"));
		// Exactly one POST / means the consent was submitted once.
		assertEquals(1, StandIn.count(server, "POST / "));
		server.stop();

		// a server that answers the consent with a redirect chain, whose escaped query must arrive escaped once
		server = StandIn.start("--consent-redirect", "--consent-autoclick");
		StandIn.preferences("<CQCustomConnect value=\"true\"/><CQCustomConnectTimeout value=\"60\"/>");
		assertTrue(StandIn.open("j3redirect", server, "admin", "admin"));
		// The %2F must arrive exactly as sent: not decoded to / and not escaped again to %252F.
		assertEquals(1, StandIn.count(server, "GET /consent/step?to=%2Fdone&n=2 "));
	}

	@Test
	public void noConsentBeforeTheTimeoutGivesNoSession() throws Exception
	{
		server = StandIn.start("--consent");
		// With a 3 s timeout and no automatic click, no consent is sent, so neither the login POST
		// nor the probe may reach the server.
		StandIn.preferences("<CQCustomConnect value=\"true\"/><CQCustomConnectTimeout value=\"3\"/>");
		assertFalse(StandIn.open("j3timeout", server, "admin", "admin"));
		assertEquals(0, StandIn.count(server, "POST / "));
		assertEquals(0, StandIn.count(server, "GET /.0.json"));
	}
}
