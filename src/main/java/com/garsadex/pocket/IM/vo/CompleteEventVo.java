package com.garsadex.pocket.IM.vo;

public class CompleteEventVo {
}
