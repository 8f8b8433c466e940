package com.garsadex.pocket.statistics.net;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

/**
 * getPublicMsg fills this from JSON with Gson, which matches keys to these field names. Renaming a
 * field breaks parsing; the tags matter only for protobuf decoding.
 */
public final class PublicContactsRsp extends Message {
    /**
     * A negative value marks failure in getPublicMsg. Null is treated as success.
     */
    @ProtoField(tag = 1, type = Datatype.INT32)
    public Integer result;
    
    @ProtoField(tag = 2, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> phones;
    
    @ProtoField(tag = 3, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> qqs;
    
    @ProtoField(tag = 4, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> store_phones;
    
    @ProtoField(tag = 5, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> pri_phones;
    
    @ProtoField(tag = 6, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> pri_qqs;
    
}
