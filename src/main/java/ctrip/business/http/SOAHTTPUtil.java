package ctrip.business.http;

import ctrip.business.comm.CommLogUtil;

public class SOAHTTPUtil {

    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";
    private static final String URL_PRO_PREFIX = "m.api.example/restapi/soa2/";
    private static final String URL_PRO_PREFIX_HTTPS = "sec-m.api.example/restapi/soa2/";
    private static final String URL_UAT_PREFIX = "m.uat.testenv.example/restapi/soa2/";
    private static final String URL_FAT_PREFIX = "m.fat.testenv.example/restapi/soa2/";

    public static String generateUrl(String pathUrl, boolean https) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(https ? HTTPS_PREFIX : HTTP_PREFIX);
        if (CommLogUtil.isProductEnv()) {
            urlBuilder.append(https ? URL_PRO_PREFIX_HTTPS : URL_PRO_PREFIX);
        } else {
            urlBuilder.append(URL_UAT_PREFIX);
        }
        urlBuilder.append(pathUrl);
        return urlBuilder.toString();
    }
}
