/*
 * Checks whether the local DNS resolver returns a forged IPv4 address for a few fixed hostnames.
 * checkDnsSpoofing runs on a background executor and walks the static host map in insertion order,
 * calling checkDomainSpoofed for each host until one reports spoofing. checkDomainSpoofed resolves
 * the host locally and turns the address bytes into an in-addr.arpa reverse name. It asks a
 * DNS-over-HTTPS JSON endpoint about that name and compares the SOA authority data against the
 * host's expected names. A mismatch is reported through a tracker class looked up by reflection.
 */
package com.pelsavio.tmmssuite.wifisecurity.dns;

import android.content.Context;

import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.tmmssuite.wifisecurity.utils.NetworkUtils;
import com.pelsavio.tmmssuite.wifisecurity.utils.AppExecutor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckDNS
{
    private static final String TAG = "CheckDNS";
    /**
     * Maps each probed host to a space-separated list of substrings. At least one of them must
     * appear in the SOA data of the reverse zone for the resolved address. LinkedHashMap keeps the
     * probe order the same as the insertion order below.
     */
    private static Map<String, String> expectedDomains = new LinkedHashMap<String, String>();
    /**
     * The reverse name is appended directly after this prefix, so the prefix must end with
     * "name=".
     */
    private static String dohUrlPrefix;
    static
    {
        expectedDomains.put("www.gmail.com", "google.com dns-admin.google.com");
        expectedDomains.put("www.facebook.com", "facebook.com dns.facebook.com");
        expectedDomains.put("www.instagram.com", "facebook.com dns.facebook.com");
        dohUrlPrefix = "https://cloudflare-dns.com/dns-query?ct=application/dns-json&type=A&name=";
    }

    /**
     * Returns true only when an SOA authority record was found and none of the expected substrings
     * occur in its data. An unreachable host, a failed resolution, an address that is not IPv4, a
     * non-200 reply, a parse error or an absent SOA record all return false.
     */
    private static boolean checkDomainSpoofed(Context context, String domain, String expected)
    {
        // When NetworkUtils reports the host unreachable, the host counts as not spoofed and no
        // lookup is made.
        if (!NetworkUtils.isHostReachable(domain)) {
            LogUtil.debug(TAG, "checkDnsForDomain " + domain + " is not reachable");
            return false;
        }

        InetAddress inetAddress = null;
        try {
            // getByName is the inherited InetAddress lookup through the system resolver, so it may
            // still return an IPv6 address; the length check below filters that case.
            inetAddress = Inet4Address.getByName(domain);
        } catch (UnknownHostException e) {
            LogUtil.debug(TAG, "checkDnsForDomain " + domain + "UnknownHostException");
            return false;
        }

        LogUtil.debug(TAG, "inetAddress for " + domain + " is " + inetAddress.toString());
        String ip = inetAddress.getHostAddress();
        LogUtil.debug(TAG, "ip for " + domain + " is " + ip);

        byte[] byts = inetAddress.getAddress();
        // Only 4-byte addresses get a reverse name; a 16-byte IPv6 address falls to the else
        // branch and yields false.
        if (byts.length == 4)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(dohUrlPrefix);
            for (int i = byts.length - 1; i >= 0; --i) {
                builder.append(byts[i] & 0xFF).append(".");
            }
            builder.append("in-addr.arpa");
            HttpUrl url = HttpUrl.parse(builder.toString());
            // parse returns null for a URL it cannot read, and that is treated as not spoofed.
            if (url == null)
                return false;
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            // A new client with 5-second connect and read timeouts is built per host. execute() is
            // synchronous and blocks the calling thread, which is why this only runs from the
            // executor task.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS);
            okHttpClientBuilder.readTimeout(5000L, TimeUnit.MILLISECONDS);
            OkHttpClient client = okHttpClientBuilder.build();
            // try-with-resources closes the response on every exit, including the early return
            // true below.
            try (Response response = client.newCall(request).execute())
            {
                if (response != null && response.code() == 200)
                {
                    ResponseBody body = response.body();
                    if (body != null)
                    {
                        String jsonStr = body.string();
                        LogUtil.debug(TAG, "cloudflare response:" + jsonStr);
                        try {
                            JSONObject rootObj = new JSONObject(jsonStr);
                            int status = rootObj.getInt("Status");
                            // DNS response code 0 means no error and 3 means no such name. Both
                            // replies can carry the SOA of the enclosing zone in Authority; any
                            // other code is only logged.
                            if (status == 0 || status == 3)
                            {
                                boolean gotType6Data = false;
                                // getJSONArray throws when Authority is absent. That is caught
                                // below and the method returns false.
                                JSONArray array = rootObj.getJSONArray("Authority");
                                for (int i=0;i<array.length();i++)
                                {
                                    JSONObject obj = array.getJSONObject(i);
                                    int type = obj.getInt("type");

                                    // Type 6 is an SOA record, whose data begins with the primary
                                    // name server and the responsible mailbox name.
                                    if (type == 6) //start of authority data
                                    {
                                        String spoofedDomain = obj.getString("data");
                                        gotType6Data = true;
                                        boolean notSpoofing = true;
                                        // This local array shadows the static map of the same
                                        // name; it holds the host's expected names split on
                                        // whitespace.
                                        String[] expectedDomains = expected.split("\\s+");
                                        for (String eDomain : expectedDomains)
                                        {
                                            // This is a substring test. Example: for the first
                                            // host, any SOA data containing "google.com" counts as
                                            // genuine.
                                            if (spoofedDomain.contains(eDomain))
                                            {
                                                notSpoofing = false;
                                                LogUtil.info(TAG, domain + " is not dns sproofing return domain:" + spoofedDomain);
                                                break;
                                            }
                                        }
                                        // Returns on the first SOA record that matches none of the
                                        // expected names; later Authority entries are not
                                        // examined.
                                        if (notSpoofing) {
                                            LogUtil.info(TAG, domain + " is dns sproofing to:" + spoofedDomain);
                                            reportSpoofing(context, domain, ip, spoofedDomain);
                                            return true;
                                        }
                                    }
                                }
                                // Reaching here means no record signalled spoofing, and the method
                                // ends with false.
                                if (!gotType6Data)
                                {
                                    LogUtil.debug(TAG, "cloudflare response have no type 6 data");
                                }
                            }
                            else
                            {
                                LogUtil.debug(TAG, "cloudflare return unexpected status:" + status);
                            }
                        } catch (JSONException e) {
                            LogUtil.debug(TAG, "cloudflare response parse exception");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Network errors, timeouts and any other exception from the call are only logged
                // and give false.
                LogUtil.debug(TAG, "cloudflare request exception");
            }
        }
        else
        {
            LogUtil.debug(TAG, "ip address not supported:" + ip);
        }

        return false;
    }

    /**
     * Returns at once while the work runs on the shared executor. The loop stops at the first
     * spoofed host, so one call reports spoofing for at most one host.
     */
    public static void checkDnsSpoofing(final Context context)
    {
        AppExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (String domain:expectedDomains.keySet())
                {
                    LogUtil.debug(TAG, "start check DNS for " + domain);
                    if (checkDomainSpoofed(context, domain, expectedDomains.get(domain)))
                    {
                        LogUtil.debug(TAG, "DNS is spoofing for domain:" + domain);
                        break;
                    }
                }
            }
        });
    }
    /**
     * Looks up the tracker's getInstance and trackWifiDNSSpoofing by name at runtime. A missing
     * class or method, or a failed invocation, is caught and printed, so reporting never throws to
     * the caller.
     */
    private static void reportSpoofing(Context context, String domain, String ip, String sproofingDomain)
    {
        try {
            Class<?> trackerClass = Class.forName("com.pelsavio.tmmssuite.tracker.FireBaseTracker");
            Method m = trackerClass.getDeclaredMethod("getInstance", Context.class);
            Object obj = m.invoke(trackerClass, context);

            Method m2 = trackerClass.getDeclaredMethod("trackWifiDNSSpoofing", String.class, String.class, String.class);
            m2.invoke(obj, domain, ip, sproofingDomain);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
