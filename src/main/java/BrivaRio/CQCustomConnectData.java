/*
 * Bundles an Apache HttpClient, its target host, execution context and request config so that all
 * four travel together as one argument to CQCustomConnectService.CustomConnect.
 */
package BrivaRio;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;

public class CQCustomConnectData {

	private HttpClient client;
	private HttpHost host;
	private HttpClientContext context;
	/**
	 * Every field starts null and stays so until its setter runs; the getters hand back the stored
	 * reference without defaults or checks.
	 */
	private RequestConfig config;
	public HttpClient getClient() {
		return client;
	}
	public HttpHost getHost() {
		return host;
	}
	public HttpClientContext getContext() {
		return context;
	}
	public void setClient(HttpClient client) {
		this.client = client;
	}
	public void setHost(HttpHost host) {
		this.host = host;
	}
	public void setContext(HttpClientContext context) {
		this.context = context;
	}
	public RequestConfig getConfig() {
		return config;
	}
	public void setConfig(RequestConfig config) {
		this.config = config;
	}
	
	
	
}
