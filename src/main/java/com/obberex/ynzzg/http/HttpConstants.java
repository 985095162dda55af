/*
 * Holds the server addresses used by the HTTP helpers. Most API hosts are BASE_HOST plus a port,
 * and HOST is the default wherever a helper takes no host.
 */
package com.obberex.ynzzg.http;

public interface HttpConstants {

    int PAGE_SIZE = 10;
    String BASE_HOST = "http://api.host.example";
    String HOST = BASE_HOST + ":8001";
    String USER_HOST = BASE_HOST + ":28100";
    String MACHINE_HOST = BASE_HOST + ":28107";
    String H5_SHOP_HOST = BASE_HOST + ":9824";
    String AGRICULTURAL_MATERIALS = BASE_HOST + ":28108";
    String IMG_URL = "http://img.host.example/";
    String UPLOAD_URL = "http://upload.host.example";

    String YNZ_H5_HOST = "http://api.host.example";
    String PRIVACY = YNZ_H5_HOST + "/#/agreement/privacy";
    String USER_AGREEMENT = YNZ_H5_HOST + "/#/agreement/user";
}
