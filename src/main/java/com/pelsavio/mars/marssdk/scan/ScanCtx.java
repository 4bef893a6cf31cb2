package com.pelsavio.mars.marssdk.scan;

/**
 * Settings the scan engine starts with (ScanEngine.start); the native engine reads them through
 * the getters.
 */
public class ScanCtx {
    private String patternFolder;
    private String tempFolder;
    private int localThreadNum;
    private int cloudThreadNum;
    private String domain;
    private String path;
    private String user;
    private String pwd;
    private String id;
    private String queryDomain;
    private String queryPath;
    private String queryUser;
    private String queryPwd;
    private String proxy;
    private String proxyUser;
    private String proxyPwd;
    private int timeout;
    private int retry;
    private String deviceID;
    private int unzipLevel;
    private String script;

    /** Folder the engine loads its patterns from and updates them into. */
    public void setPatternFolder(String patternFolder) { this.patternFolder = patternFolder; }
    public String getPatternFolder() { return patternFolder; }
    /** Folder for the engine's temporary files. */
    public void setTempFolder(String tempFolder) { this.tempFolder = tempFolder; }
    public String getTempFolder() { return tempFolder; }
    public void setLocalThreadNum(int localThreadNum) { this.localThreadNum = localThreadNum; }
    public int getLocalThreadNum() { return localThreadNum; }
    public void setCloudThreadNum(int cloudThreadNum) { this.cloudThreadNum = cloudThreadNum; }
    public int getCloudThreadNum() { return cloudThreadNum; }
    /** Pattern update server, e.g. "https://host:port". */
    public void setDomain(String domain) { this.domain = domain; }
    public String getDomain() { return domain; }
    /** Path of the update service on the update server. */
    public void setPath(String path) { this.path = path; }
    public String getPath() { return path; }
    public void setUser(String user) { this.user = user; }
    public String getUser() { return user; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public String getPwd() { return pwd; }
    /** Application id sent to the servers. */
    public void setId(String id) { this.id = id; }
    public String getId() { return id; }
    /** Cloud (MARS) query server. */
    public void setQueryDomain(String queryDomain) { this.queryDomain = queryDomain; }
    public String getQueryDomain() { return queryDomain; }
    public void setQueryPath(String queryPath) { this.queryPath = queryPath; }
    public String getQueryPath() { return queryPath; }
    public void setQueryUser(String queryUser) { this.queryUser = queryUser; }
    public String getQueryUser() { return queryUser; }
    public void setQueryPwd(String queryPwd) { this.queryPwd = queryPwd; }
    public String getQueryPwd() { return queryPwd; }
    /** Proxy as "[http|socks]://host:port"; null or empty for none. */
    public void setProxy(String proxy) { this.proxy = proxy; }
    public String getProxy() { return proxy; }
    public String getProxyUser() { return proxyUser; }
    public String getProxyPwd() { return proxyPwd; }
    /** Network timeout; up to 300 counts as seconds, above as milliseconds. */
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getTimeout() { return timeout; }
    public void setRetry(int retry) { this.retry = retry; }
    public int getRetry() { return retry; }
    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
    public String getDeviceID() { return deviceID; }
    /** How deep the engine looks into nested archives. */
    public void setUnzipLevel(int unzipLevel) { this.unzipLevel = unzipLevel; }
    public int getUnzipLevel() { return unzipLevel; }
    /** Script file the engine runs on start, or null. */
    public void setScript(String script) { this.script = script; }
    public String getScript() { return script; }


    /** User name and password for the proxy. */
    public void setProxyAuth(String proxyUser, String proxyPwd) {
        this.proxyUser = proxyUser;
        this.proxyPwd = proxyPwd;
    }
}
