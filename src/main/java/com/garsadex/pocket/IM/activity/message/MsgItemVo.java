package com.garsadex.pocket.IM.activity.message;

public class MsgItemVo {
}
