import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MyHttpClient {

    private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();

    private static String getServerRootPath(String cmsSession) {
        HttpRequestInfo info = m_SessionHttpClientMap.get(cmsSession);
        String ROOT_PATH = "/crx/server/" + info.getWorkspace() + "/jcr:root";
        return ROOT_PATH;
    }

    public static List<String> GetGroupPreferenceNodeInfo(String cmsSession, String nodePath, String userId) {
        List<String> fmPreference = new ArrayList<String>();
        try {
            String result = GetMetaDataInfoAsString(cmsSession, nodePath);
            JSONParser jsonParser = new JSONParser();
            Object object = jsonParser.parse(result);
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.containsKey(userId)) {
                Object prefs = jsonObject.get(userId);
                if (prefs instanceof JSONArray) {
                    JSONArray array = (JSONArray) prefs;
                    for (Object obj : array) {
                        String prefitem = (String) obj;
                        fmPreference.add(prefitem);
                    }
                } else {
                    //only one object
                    fmPreference.add(prefs.toString());
                }
            }
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return fmPreference;
    }

    public static String GetReviewComments(String cmsSession, String nodePath) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        String reviewcomments = "";
        try {

            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("operation", "COMMENTS"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP GetReviewComments response is GOOD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    reviewcomments = IOUtils.toString(entity.getContent(), "UTF-8");
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP GetReviewComments response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return reviewcomments;
    }

    public static boolean StartReviewComments(String cmsSession, String nodePath) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean status = false;
        try {

            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("operation", "REVIEW"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP StartReviewComments response is GOOD = "
                        + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP StartReviewComments response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    public static boolean AddReviewComment(String cmsSession, String nodePath, String comment) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("comment", comment));
            nvps.add(new BasicNameValuePair(":operation", "ADDCOMMENT"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpPost post = new HttpPost(uri);
            AddOauthHeader(post, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                post.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, post,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewComment response is GOOD = "
                        + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewComment response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    public static boolean AddReviewReply(String cmsSession, String nodePath, String commentId, String reply) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("commentId", commentId));
            nvps.add(new BasicNameValuePair("reply", reply));
            nvps.add(new BasicNameValuePair(":operation", "ADDREPLY"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpPost post = new HttpPost(uri);
            AddOauthHeader(post, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                post.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, post,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewReply response is GOOD = "
                        + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewReply response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    // query is plain text, or an attribute name and value separated by FM_SEP
    public static List<String> GetSearchResults(String cmsSession, String path, String query) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        String result = "";
        List<String> results = new ArrayList<String>();
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("path", path));
            if (query.contains("FM_SEP")) {
                String[] params = query.split("FM_SEP");
                nvps.add(new BasicNameValuePair("attrname", params[0]));
                nvps.add(new BasicNameValuePair("attrvalue", params[1]));
            } else {
                nvps.add(new BasicNameValuePair("text", query));
            }
            nvps.add(new BasicNameValuePair("operation", "SEARCH_EX"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);
            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }
            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP GetSearchResults response is GOOD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Gson gson = new Gson();
                    result = EntityUtils.toString(entity, "UTF-8");
                    java.lang.reflect.Type type = new TypeToken<List<String>>() {
                    }.getType();
                    results = gson.fromJson(result, type);
                    if (results == null) {
                        results = new ArrayList<String>();
                    }
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP GetSearchResults response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return results;
    }

    /**
     * Returns the review status of the given path as reported by the server, 0 if it could not be read.
     */
    public static int IsUnderReview(String cmsSession, String nodePath) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        int status = 0;
        List<Long> results = new ArrayList<Long>();
        try {

            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("topics", "[\"" + nodePath + "\"]"));
            nvps.add(new BasicNameValuePair("operation", "REVIEWSTATUS"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP IsUnderReview response is GOOD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Gson gson = new Gson();
                    String result = EntityUtils.toString(entity, "UTF-8");

                    java.lang.reflect.Type type = new TypeToken<List<Long>>() {
                    }.getType();
                    results = gson.fromJson(result, type);
                    status = results.get(0).intValue();
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP IsUnderReview response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    public static boolean CommentStatusChange(String cmsSession, String nodePath, String commentId, String status) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean ret = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("commentId", commentId));
            nvps.add(new BasicNameValuePair("status", status));
            nvps.add(new BasicNameValuePair(":operation", "COMMENTSTATUSCHANGE"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpPost post = new HttpPost(uri);
            AddOauthHeader(post, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                post.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, post,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is GOOD = "
                        + responseStatus, uri);
                ret = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return ret;
    }

    public static String GetServerURL(String cmsSession) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        return targetHost.toURI();
    }

    public static boolean IsCustomPackageInstalled(String cmsSession) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();

        String globalUri = "";

        boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            CustomPair returnVal = CQConnectorInterface.addToCache(cmsSession, uri);

            if(returnVal != null)
                return returnVal.key;
            globalUri = uri;

            HttpGet httpget = new HttpGet(uri);
            CQConnectorUtil.WriteStringToLog("IsCustomPackageInstalled :: uri " + uri);
            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            AddOauthHeader(httpget, false);
            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            try{
                CQConnectorUtil.WriteStringToLog("is custom package installed :: response " + response.getStatusLine().getReasonPhrase());
            }catch(Exception e)
            {
                CQConnectorUtil.WriteStackToLog(e);
            }
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.AlwaysWriteStringToLog("HTTP IsCustomPackageInstalled response is GOOD = " + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.AlwaysWriteStringToLog("HTTP IsCustomPackageInstalled response is BAD = " + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        CQConnectorInterface.updateWithResponse(cmsSession, globalUri, status, null);
        return status;
    }

    public static boolean IsVersionAPIPackageInstalled(String cmsSession, String path) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/versioncontrol");
            CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled :: uri " + uri);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            nvps.add(new BasicNameValuePair("operation", "lockstatus"));
            nvps.add(new BasicNameValuePair("filePath", path));
            CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled :: basic name value  operation lockstatus filePath " + path);
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            try{
                CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
            }catch(Exception e)
            {
                CQConnectorUtil.WriteStackToLog(e);
            }
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP IsVersionAPIPackageInstalled response is GOOD = " + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP IsVersionAPIPackageInstalled response is BAD = " + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }
}
