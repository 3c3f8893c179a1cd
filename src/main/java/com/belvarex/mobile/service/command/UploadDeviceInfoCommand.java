/*
 * Command that asks the web service from WWThreadPoolExecutor to save device info; equality stays
 * Object identity.
 */
package com.belvarex.mobile.service.command;

import com.belvarex.mobile.net.WWThreadPoolExecutor;

public class UploadDeviceInfoCommand extends AbstractWebCommand {

    @Override
    public String work() {
        WWThreadPoolExecutor.getWS().SaveDeviceInfo();
        return null;
    }
}
