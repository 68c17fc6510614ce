package com.calvazo.mhbsdk.domain;

import java.util.List;

// A production request: a keyword and the names of the chosen plan items (null: all items).
public class PlanRequest {
    private String keyword;
    private List<String> selection;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setSelection(List<String> selection) {
        this.selection = selection;
    }
}
