/*
 * Builds full media URLs for a product by filtering its file records on media type and thumbnail
 * flag, then prefixing each path with the media domain.
 */
package com.callatix.smartfurniture.app.manager;

import com.callatix.smartfurniture.bean.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品媒体文件地址
 */
public class ProductFileUrls {
    private static ProductFileUrls instance;

    public static ProductFileUrls getInstance() {
        if (instance == null) {
            instance = new ProductFileUrls();
        }
        return instance;
    }

    /**
     * @param type  1 照片，2 细节照片，3 视频
     * @param thumb true 取缩略图，false 取原图
     */
    public List<String> buildFileUrls(List<ProductInfo.FileVo> fileVos, String mediaDomain, int type, boolean thumb) {
        List<String> urls = new ArrayList<String>();
        // Keeps the input order, and no matching records gives an empty list.
        for (ProductInfo.FileVo fileVo : fileVos) {
            if (fileVo.getType() == type && fileVo.isThumb() == thumb) {
                urls.add(join(mediaDomain, fileVo.getPath()));
            }
        }
        return urls;
    }

    private String join(String domain, String path) {
        if (domain.endsWith("/") && path.startsWith("/")) {
            return domain + path.substring(1);
        }
        if (!domain.isEmpty() && !domain.endsWith("/") && !path.startsWith("/")) {
            return domain + "/" + path;
        }
        return domain + path;
    }
}
