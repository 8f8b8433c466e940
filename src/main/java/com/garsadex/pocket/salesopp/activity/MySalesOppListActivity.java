/*
 * Shows the copied-to-me opportunity list by turning isMine off.
 */
package com.garsadex.pocket.salesopp.activity;

/**
 * 抄送给我的销售机会: 我有查看权限的同事跟进的机会.
 */
public class MySalesOppListActivity extends SalesOppActivity {

    @Override
    protected boolean isMine() {
        return false;
    }
}
