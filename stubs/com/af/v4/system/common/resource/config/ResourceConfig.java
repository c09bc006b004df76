package com.af.v4.system.common.resource.config;

/**
 * Stand-in for the framework's resource module, which no registry serves: it only holds the
 * file root folder that ExcelService writes its exports under.
 */
public class ResourceConfig {

    private final String fileRootPath;

    public ResourceConfig(String fileRootPath) {
        this.fileRootPath = fileRootPath;
    }

    public String getFileRootPath() {
        return fileRootPath;
    }
}
