package com.callatix.smartfurniture.bean;

import com.callatix.smartfurniture.database.TokenInfo;

/** 授权: data 为 token */
public class RToken extends BaseBean<TokenInfo> {
}
