/*
 * Gson shape of the config reply; its Config is the type held in BaseApplication.config.
 */
package net.taldano.satellitemaps.model;

public class ConfigResp {
    public Config config;

    public static class Config {
        public int vip;
        /** yuan: month, half year, year */
        public int[] pay;
        public String tips;
        public String menu;
    }
}
