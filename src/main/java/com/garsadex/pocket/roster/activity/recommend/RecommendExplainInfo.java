/*
 * Holds one question-and-answer pair for the reward explanation, with converters from the protobuf
 * form and a builder for the default list taken from string array resources. Both list builders
 * return a new list, never null.
 */
package com.garsadex.pocket.roster.activity.recommend;

import android.content.res.Resources;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_RecommendExplainInfo;

import java.util.ArrayList;
import java.util.List;

public class RecommendExplainInfo {

    private String ask;
    private String answer;

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public static RecommendExplainInfo convertPBExplainInfo(PB_RecommendExplainInfo src) {
        RecommendExplainInfo dest = new RecommendExplainInfo();
        dest.setAnswer(src.answer);
        dest.setAsk(src.ask);
        return dest;
    }

    public static List<RecommendExplainInfo> convertPbExplainInfoBatch(List<PB_RecommendExplainInfo> src) {
        List<RecommendExplainInfo> dest = new ArrayList<RecommendExplainInfo>();
        // A null source gives an empty list rather than null.
        if (null != src) {
            for (PB_RecommendExplainInfo et : src) {
                RecommendExplainInfo rei = convertPBExplainInfo(et);
                dest.add(rei);
            }
        }
        return dest;
    }

    public static List<RecommendExplainInfo> buildDefaultExplain() {
        Resources resources = MoaApplication.getInstance().getResources();
        List<RecommendExplainInfo> explainInfos = new ArrayList<RecommendExplainInfo>();
        if (null != resources) {
            String[] ask = resources.getStringArray(R.array.recommend_explain_ask);
            String[] answer = resources.getStringArray(R.array.recommend_explain_answer);
            // Pairs the two arrays by index over the length of ask, so extra answers are ignored.
            // If answer is shorter, the out-of-range access is caught and that question is
            // skipped, so three asks with two answers give two entries.
            for (int i = 0; i < ask.length; i++) {
                try {
                    RecommendExplainInfo tmp = new RecommendExplainInfo();
                    tmp.setAsk(ask[i]);
                    tmp.setAnswer(answer[i]);
                    explainInfos.add(tmp);
                } catch (Exception ignored) {
                }
            }
        }

        return explainInfos;
    }
}
