package com.qn.device.bean;

/**
 * The licence data that initSdk reads, either from the app's data file or from the cloud's
 * answer. FileDataParser builds it; SdkConfig.apply installs it.
 */
public class FileData {

    private final String appId;
    private final long updateTimeStamp;
    // Comma-separated package names allowed to use the appId; empty allows any package.
    private final String packageNameArray;
    // 0 means the data must also be checked online; any other value keeps the check offline.
    private final int serverType;
    private final boolean physiqueSupported;

    public FileData(String appId, long updateTimeStamp, String packageNameArray, int serverType,
                    boolean physiqueSupported) {
        this.appId = appId;
        this.updateTimeStamp = updateTimeStamp;
        this.packageNameArray = packageNameArray;
        this.serverType = serverType;
        this.physiqueSupported = physiqueSupported;
    }

    public String getAppId() {
        return appId;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public int getServerType() {
        return serverType;
    }

    public boolean isPhysiqueSupported() {
        return physiqueSupported;
    }

    @Override
    public String toString() {
        return "FileData{appId='" + appId + "', updateTimeStamp=" + updateTimeStamp
                + ", packageNameArray='" + packageNameArray + "', serverType=" + serverType
                + ", physiqueSupported=" + physiqueSupported + '}';
    }
}
