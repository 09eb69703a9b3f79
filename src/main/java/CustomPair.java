/*
 * A plain mutable holder with only public fields and no behavior. It groups flags, string, int and
 * long values, token and server-address strings, and an HttpClient cookie store. value and
 * tokenurl start null; the other strings start empty.
 */
import java.util.List;

import org.apache.http.client.CookieStore;

public class CustomPair {
    public boolean key;
    public boolean isResponseUpdated;
    public List<String> value;
    public String keyS="";
    public String valueS="";
    public int valueI=0;
    public long epochTime=0;
    public String token = "";
    public String clientId = "";
    public String username = "";
    public String aemconfigid = "";
    public String aemclientid ="";
    public String aemclientdetails ="";
    public String tokenurl;
    public String host ="";
    public String port ="";
    public String protocol ="";
    public CookieStore ck = null;
}
