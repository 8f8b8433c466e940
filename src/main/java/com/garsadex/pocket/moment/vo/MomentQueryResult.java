/*
 * Holds moment display rows from a query together with an error flag and an error code.
 */
package com.garsadex.pocket.moment.vo;

import java.util.List;

public class MomentQueryResult {
    
    public List<MomentLineVo> results;
    public boolean error;
    public int errorCode;
    
    @Override
    public String toString() {
        return " \nerror:" + error + " \nerrorcode:" + errorCode + " \nresults:" + results;
    }

}
