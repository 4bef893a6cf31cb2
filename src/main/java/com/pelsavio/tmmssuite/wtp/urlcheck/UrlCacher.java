package com.pelsavio.tmmssuite.wtp.urlcheck;

public interface UrlCacher {

    /**
     * Add URL
     * 
     * @param url is URL
     * @param searchEngine is search engine
     * @param utmsrc is UTM source
     * @param urlResult is UrlResult
     * @return boolean
     */
    boolean addUrl(String url, String searchEngine, String utmsrc, UrlResult urlResult);

    /**
     * Check URL
     * 
     * @param url is URL
     * @param searchEngine is search engine
     * @param utmsrc is UTM source
     * @param urlResult is UrlResult
     * @return boolean
     */
    boolean checkUrl(String url, String searchEngine, String utmsrc, UrlResult urlResult);
}
