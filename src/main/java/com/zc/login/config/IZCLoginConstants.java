/*
 * Groups constants for the login module; LoginEnvironment pairs each deployment's service base URL
 * with the matching CTLoginManager environment, and IZCLoginConfig copies both from whichever
 * constant is chosen.
 */
package com.zc.login.config;

import ctrip.business.login.CTLoginManager;

public class IZCLoginConstants {

    public static enum LoginEnvironment {
        PRO("https://m.travel.example/restapi/soa2/13065/", CTLoginManager.Environment.PRD),
        BATTLE("", CTLoginManager.Environment.BATTLE),
        DEV_LOCAL("http://10.15.93.247:8080/api/", CTLoginManager.Environment.DEV),
        /**
         * DEV_LOCAL and DEV both map to the SDK's DEV environment and differ only in base URL.
         */
        DEV("", CTLoginManager.Environment.DEV);

        private String baseUrl;
        private CTLoginManager.Environment environment;

        LoginEnvironment(String baseUrl, CTLoginManager.Environment environment) {
            this.baseUrl = baseUrl;
            this.environment = environment;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public CTLoginManager.Environment getEnvironment() {
            return environment;
        }
    }
}
