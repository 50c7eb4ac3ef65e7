/*
 * Holds one release entry as public fields: version name and code, changelog, file size, download
 * address, checksum and a recommended flag.
 */
package com.lanvavia.sas.bean;

/** 一条版本记录（对应接口 data.releases[] 每一项） */
public class AppReleaseBean {
    public long id;
    public String version_name;
    public int version_code;
    public String changelog;
    public long file_size;
    public String download_url;        // 下载地址
    public String sha256;              // 校验值
    public boolean is_recommended;     // 是否推荐
}
