/*
 * Checks ProductFileUrls.buildFileUrls against four parsed file entries, one of them marked thumb,
 * covering filtering by type and thumb and the joining of domain and path.
 */
package com.callatix.smartfurniture.app.manager;

import static org.junit.Assert.assertEquals;

import com.callatix.smartfurniture.bean.ProductInfo;
import com.callatix.smartfurniture.util.JsonUtil;

import java.util.List;

import org.junit.Test;

public class ProductFileUrlsTest {
    private static List<String> urls(String domain, int type, boolean thumb) {
        return ProductFileUrls.getInstance().buildFileUrls(JsonUtil.fromJson("{fileVos:[{type:1,path:'a'},{type:1,"
                + "path:'/b',thumb:true},{type:2,path:'c'},{type:1,path:'d'}]}", ProductInfo.class).getFileVos(),
                domain, type, thumb);
    }

    @Test
    public void filtersByTypeAndThumbAndJoinsWithOneSlash() {
        // Domain "m/" with paths "a" or "/b", and domain "m" with "c", all yield exactly one
        // slash. An empty domain leaves the path unchanged.
        assertEquals(List.of("m/a", "m/d"), urls("m/", 1, false));
        assertEquals(List.of("m/b"), urls("m/", 1, true));
        assertEquals(List.of("m/c"), urls("m", 2, false));
        assertEquals(List.of("a", "d"), urls("", 1, false));
    }
}
