// Stand-in for the host platform's UrlService: the web address of this platform instance (the
// system property abi.domainContextUrl, by default the local one).
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("abi.domainContextUrl", "http://localhost:8080");
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/" + path;
    }
}
