/*
 * Names a service and runs a connection attempt from CQCustomConnectData, returning a boolean or
 * throwing IOException.
 */
package BrivaRio;

import java.io.IOException;

public interface CQCustomConnectService {
	
	public boolean CustomConnect(CQCustomConnectData ccdata)  throws IOException ;

	public String getServiceName();
}
