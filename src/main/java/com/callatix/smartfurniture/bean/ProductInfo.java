/*
 * Data holder for a decrypted product record, filled by JSON parsing into its private fields. It
 * exposes text attributes, the media domain and the media file list that ProductFileUrls turns
 * into URLs.
 */
package com.callatix.smartfurniture.bean;

import java.util.List;

/** 产品信息 (解密后的 JSON, 字段名同 getter) */
public class ProductInfo {
    /**
     * Every value is kept as a string, including weight and format, so any numeric handling is up
     * to the caller.
     */
    private String name, judgeUnit, judge, material, orginPlace, texture, surveyor,
            pformat, formatUnit, pweight, weightUnit, style1, style2,
            maker1, maker2, years1, years2, introduce, mediaDomain;
    private List<FileVo> fileVos;

    public String getName() { return name; }
    public String getJudgeUnit() { return judgeUnit; }
    public String getJudge() { return judge; }
    public String getMaterial() { return material; }
    public String getOrginPlace() { return orginPlace; }
    public String getTexture() { return texture; }
    public String getSurveyor() { return surveyor; }
    public String getPformat() { return pformat; }
    public String getFormatUnit() { return formatUnit; }
    public String getPweight() { return pweight; }
    public String getWeightUnit() { return weightUnit; }
    public String getStyle1() { return style1; }
    public String getStyle2() { return style2; }
    public String getMaker1() { return maker1; }
    public String getMaker2() { return maker2; }
    public String getYears1() { return years1; }
    public String getYears2() { return years2; }
    public String getIntroduce() { return introduce; }
    public String getMediaDomain() { return mediaDomain; }
    public List<FileVo> getFileVos() { return fileVos; }

    /** 媒体文件: type 1 照片, 2 细节照片, 3 视频; thumb 为缩略图 */
    public static class FileVo {
        /**
         * Compared with the type argument of ProductFileUrls.buildFileUrls.
         */
        private int type;
        /**
         * Joined to mediaDomain by ProductFileUrls with exactly one slash between them.
         */
        private String path;
        private boolean thumb;

        public int getType() { return type; }
        public String getPath() { return path; }
        public boolean isThumb() { return thumb; }
    }
}
