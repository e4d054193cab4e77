// Stand-in for the maker's core SDK, which can't be had: the automated-test override of the survey page's URL.
package com.vimedia.core.kinetic.autotest;

public class ClientConfig {
    private static final ClientConfig instance = new ClientConfig();
    private String h5Url = "";

    public static ClientConfig getInstance() {
        return instance;
    }

    public String getH5Url() {
        return h5Url;
    }

    public void setH5Url(String h5Url) {
        this.h5Url = h5Url;
    }
}
