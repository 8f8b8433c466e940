/*
 * Holds a free SMS template and the text generated from it, as two public strings.
 */
package com.garsadex.pocket.customer.vo;

/**
 * 免费短信的模板与按模板生成的正文
 */
public class FreeSmsVo {

    public String template;

    public String content;
}
